/*
 * Runs one Excel report import as a scheduled background task. The task map is copied into the
 * custom parameters of a form view, and the upload URLs go into that view's page cache. The
 * private execute() creates an import log record, runs the import on a separate thread pool and
 * waits for it with a time limit. The import builds an ImportManager from the uploaded file
 * streams and an ImportBaseManager filled through the getters below. Progress, the final result
 * and any failure message are fed back to the scheduler and written to the log record's row.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.domain.ImportBaseManager;
import kd.epm.eb.formplugin.report.excel.domain.ImportErrorManager;
import kd.epm.eb.formplugin.report.excel.domain.ImportManager;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelResult;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves one run: its fields hold the view, its cache, the size limits and the
 * heartbeat time that later steps depend on.
 */
public class BgmReportImportDataTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(BgmReportImportDataTask.class);

    // 时间转换
    public SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set only in execute(RequestContext, Map); every getter and progress method reads through it,
     * so none of them work before that call.
     */
    private IFormView formView;

    /**
     * Holds "fileUrl" (JSON list of upload URLs) and "errorFileId" (id of the log record);
     * "errorFileUrl" is only read here, on failure.
     */
    private IPageCache pageCache;
    /**
     * Seconds that execute() waits for the import future; 300 unless the task map supplies
     * "timeout".
     */
    private Long timeTout = 300L;
    /**
     * This and the next two limits are passed unchanged to ImportBaseManager; the map keys
     * "maxfile", "maxsheet" and "maxcell" override them.
     */
    private int maxFileCount = 1;
    private int maxSheetCount = 300;
    private int maxCellCount = 3000000;
    /**
     * Time of the last heartbeat write to the shared cache; null until updatePercent first runs.
     */
    private Date lastUpdate;
    /**
     * Login IP and trace id are captured on the scheduler thread so the pool thread running the
     * import can be given the same values.
     */
    private String loginIp = "";

    private String traceId = "";

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    /**
     * A null map returns at once, so no log record is created and no feedback is sent. Each listed
     * key is copied as is, including nulls, into the view's custom parameters, where the getters
     * read them back.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (map == null) {
            return;
        }
        // The view comes from POIExportCommand and only carries parameters for this run; no user
        // form is involved.
        IFormView view = new POIExportCommand().initFormView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        formShowParameter.setCustomParam("importType", map.get("importType"));
        formShowParameter.setCustomParam("currentEntityId", map.get("currentEntityId"));
        formShowParameter.setCustomParam("currentPeriodId", map.get("currentPeriodId"));
        formShowParameter.setCustomParam("currentVersionId", map.get("currentVersionId"));
        formShowParameter.setCustomParam("currentDataTypeId", map.get("currentDataTypeId"));
        formShowParameter.setCustomParam("modelId", map.get("modelId"));
        formShowParameter.setCustomParam("bizRange", map.get("bizRange"));
        formShowParameter.setCustomParam("schemeId", map.get("schemeId"));
        formShowParameter.setCustomParam("currentTemplateNumber", map.get("currentTemplateNumber"));
        formShowParameter.setCustomParam("currentDataUnit", map.get("currentDataUnit"));
        formShowParameter.setCustomParam("current_taskp", map.get("current_taskp"));
        formShowParameter.setCustomParam("current_task", map.get("current_task"));
        formShowParameter.setCustomParam("filterCache", map.get("filterCache"));
        formShowParameter.setCustomParam("userRole", map.get("userRole"));
        formShowParameter.setCustomParam("currentEntityViewId", map.get("currentEntityViewId"));
        formShowParameter.setCustomParam("defaultPageDimMap", map.get("defaultPageDimMap"));
        formShowParameter.setCustomParam("processtype", map.get("processtype"));
        formShowParameter.setCustomParam("processId", map.get("processId"));
        formShowParameter.setCustomParam("taskprocessId", map.get("taskprocessId"));
        formShowParameter.setCustomParam("importDataType", map.get("importDataType"));
        view.cacheFormShowParameter();
        this.formView = view;
        this.pageCache = view.getPageCache();
        // The value must be a JSON array of URL strings, because getImportStreamFromCache parses
        // it that way.
        pageCache.put("fileUrl", (String) map.get("fileUrl"));

        // Parsed from its string form, e.g. "600" gives a 600 second wait. A non-numeric value
        // here or in the limits below throws before any log record exists.
        Object timeout = map.get("timeout");
        if (timeout != null) {
            this.timeTout = Long.valueOf(timeout.toString());
        }
        Object maxfile = map.get("maxfile");
        if (maxfile != null) {
            this.maxFileCount = Integer.parseInt(maxfile.toString());
        }

        Object maxsheet = map.get("maxsheet");
        if (maxsheet != null) {
            this.maxSheetCount = Integer.parseInt(maxsheet.toString());
        }

        Object maxcell = map.get("maxcell");
        if (maxcell != null) {
            this.maxCellCount = Integer.parseInt(maxcell.toString());
        }

        // When the map has no value, the current request context supplies it; a present value is
        // turned into a String by concatenation.
        this.loginIp = (map.get("loginIP") == null) ? RequestContext.get().getLoginIP() : map.get("loginIP") + "";
        this.traceId = (map.get("traceId") == null) ? RequestContext.get().getTraceId() : map.get("traceId") + "";

        this.execute();

    }

    /**
     * 保存导入日志记录数据
     */
    private void saveImportLogEntry() {
        // Inserts an eb_exportfilelist row with status IMPORT_ING, file type '2' and download
        // count 0. Its id is kept as "errorFileId", which updatePercent and execute() use to
        // update that row. Calling getModelId here also caches the model id for later.
        DynamicObject dy =
                BusinessDataServiceHelper.newDynamicObject("eb_exportfilelist");
        String fileName =
                ResManager.loadKDString("导入日志", "BgmReportImportDataTask_2", "epm-eb-formplugin",
                        new Object[0]);
        dy.set("model", getModelId());
        dy.set("fileName", fileName);
        dy.set("creater", UserUtils.getUserId());
        dy.set("createdate", TimeServiceHelper.now());
        dy.set("downloadcount", 0);
        dy.set("status", ExportFileStatusEnum.IMPORT_ING.getIndex());
        dy.set("filetype", '2');
        dy.set("modifier", UserUtils.getUserId());
        dy.set("modifydate", TimeServiceHelper.now());

        // The first saved object is the one created above, so its id is the record id.
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dy});
        this.pageCache.put("errorFileId", ((DynamicObject) save[0]).getString("id"));
    }


    /**
     * A non-empty message is sent with the progress, otherwise only the number. The cache
     * heartbeat is then refreshed, and for any value other than 100 the row's progress is set to
     * text such as "40%". The 100 case is written by execute() together with the final status.
     */
    public void updatePercent(int process, String message, Map<String, Object> customData) {
        if (StringUtils.isNotEmpty(message)) {
            feedbackProgress(process, message, customData);
        } else {
            feedbackProgress(process);
        }
        updateCache();

        String exportFileId = formView.getPageCache().get("errorFileId");
        // Without a stored log record id, for example when saving the record failed, no row is
        // updated.
        if (StringUtils.isNotBlank(exportFileId) && process != 100) {
            DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? ,fprogress = ?  where fid = ?",
                    new Object[]{TimeServiceHelper.now(), process + "%", IDUtils.toLong(exportFileId)});
        }

    }

    /**
     * Throttles heartbeat writes. The first call writes at once; later calls write only when more
     * than 5 minutes have passed since the last write. Example: written at 10:00, a call at 10:04
     * is skipped, and one at 10:06 writes and moves lastUpdate to 10:06. The entry
     * "importprocess_<id>" holds the formatted time, expires after 2 days and is removed by
     * execute() at the end.
     */
    private void updateCache() {
        String exportFileId = formView.getPageCache().get("errorFileId");
        if (lastUpdate == null) {
            lastUpdate = TimeServiceHelper.now();
            Cache.get().set("importprocess_" + exportFileId, simpleDateFormat.format(TimeServiceHelper.now()), 2, TimeUnit.DAYS);
        } else {
            Date temp = DateUtils.addMinutes(lastUpdate, 5);
            Date now = TimeServiceHelper.now();
            // A negative result means the current time is strictly later than lastUpdate plus 5
            // minutes.
            if (temp.compareTo(now) < 0) {
                Cache.get().set("importprocess_" + exportFileId, simpleDateFormat.format(TimeServiceHelper.now()), 2, TimeUnit.DAYS);
                lastUpdate = now;
            }
        }
    }

    /**
     * A static fair lock, shared by every instance in the JVM; fairness grants it in request
     * order.
     */
    public static ReentrantLock reentrantLock = new ReentrantLock(true);

    /**
     * 执行方法
     */
    private void execute() {
        // Starts empty. It is replaced by the import's result map or filled with error entries,
        // and is then sent as a whole through feedbackCustomdata.
        Map<String, Object> returnDataMap = new HashMap<>(16);
        boolean isSuccess = true;
        try {
            //创建一个导入日志记录的实体
            saveImportLogEntry();

            // 导入Excel 任务执行中，请耐心等待。

            updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待。", "BgmReportImportDataTask_0", "epm-eb-formplugin", new Object[0]), null);

            // Start time, used only for the elapsed-time log after the import.
            Date now = TimeServiceHelper.now();

            log.info("---importdata ip:" + loginIp);
            log.info("---importdata traceId:" + traceId);


            // The import runs on a pool thread so this thread can stop waiting after timeTout. The
            // lambda copies the login IP and trace id into that thread's request context. It turns
            // any Exception into a result with code "exception" and the exception as data, so
            // get() returns normally for those.
            Future<ImportExcelResult> submit = EpmThreadPools.importDataThreadPool.submit(() -> {
                RequestContext.getOrCreate().setLoginIP(loginIp);
                RequestContext.getOrCreate().setTraceId(traceId);
                try {
                    return handleImportData();
                } catch (Exception e1) {
                    ImportExcelResult result = new ImportExcelResult();
                    result.setCode("exception");
                    result.setData(e1);
                    return result;
                }
            });
            try {
                // An Error raised on the pool thread, such as OutOfMemoryError, is not caught by
                // the lambda. It arrives here wrapped in ExecutionException, whose message
                // includes the cause text. That text is what the "Java heap space" check below
                // matches.
                ImportExcelResult importExcelResult = submit.get(timeTout, TimeUnit.SECONDS);
                // An IOException from the import is reported as a wrong file format; any other
                // exception is rethrown to the outer catch. A result whose data is neither an
                // exception nor a Map leaves returnDataMap empty.
                if (importExcelResult.getData() instanceof Exception) {
                    if (importExcelResult.getData() instanceof IOException) {
                        throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请上传excel文件。", "BgmReportImportDataPlugin_51", "epm-eb-formplugin", new Object[0]));
                    }
                    throw (Exception) importExcelResult.getData();
                } else if (importExcelResult.getData() instanceof Map) {
                    returnDataMap = (Map<String, Object>) importExcelResult.getData();
                }
            } catch (TimeoutException e) {
                // cancel(true) interrupts the pool thread; whether the import stops depends on how
                // it reacts to interruption.
                submit.cancel(true);
                throw new KDBizException(ResManager.loadKDString("导入数据超时，请重试。", "BgmReportImportDataPlugin_002", "epm-eb-formplugin", new Object[0]));
            }

            // Elapsed import time in milliseconds.
            log.info("---导入数据耗费：" + (TimeServiceHelper.now().getTime() - now.getTime()));

        } catch (Exception e) {
            // Handles every exception from above, including the KDBizException messages built
            // there, so their text becomes the error message shown to the user.
            isSuccess = false;
            log.error(e);
            returnDataMap.put("success", false);

            String message = e.getMessage();
            // A message containing the heap error is replaced by the localized out-of-memory text.
            // An empty message gets a generic text carrying the trace id of this thread's context.
            if (StringUtils.isNotEmpty(message) && message.contains("Java heap space")) {
                message = ResManager.loadKDString("操作失败：内存溢出，请检查配置。", "BgmReportImportDataTask_3", "epm-eb-formplugin", new Object[0]);
            } else if (StringUtils.isEmpty(message)) {
                // 导入失败，请联系管理员：%1。
                message = ResManager.loadResFormat("导入失败，请联系管理员：%1。", "BgmReportImportDataTask_5", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()});
            }
            returnDataMap.put("errorMessage", message);
            // errorFileUrl is never set in this class, so it is null here unless the import code
            // stored it in the shared page cache.
            returnDataMap.put("errorFileUrl", pageCache.get("errorFileUrl"));
            returnDataMap.put("errorFileId", pageCache.get("errorFileId"));
        } catch (OutOfMemoryError error) {
            log.error(error);
            isSuccess = false;
            returnDataMap.put("success", false);
            //操作失败：内存溢出，请检查配置。
            returnDataMap.put("errorMessage", ResManager.loadKDString("操作失败：内存溢出，请检查配置。", "BgmReportImportDataTask_3", "epm-eb-formplugin", new Object[0]));
            returnDataMap.put("errorFileUrl", pageCache.get("errorFileUrl"));
            returnDataMap.put("errorFileId", pageCache.get("errorFileId"));
        }
        // A run with no exception still counts as failed when the returned map has success set to
        // false. A missing or non-Boolean value leaves it counted as successful.
        Object success = returnDataMap.get("success");
        if (success instanceof Boolean && !(Boolean) success) {
            isSuccess = false;
        }
        // 回传参数
        feedbackCustomdata(returnDataMap);
        // Custom data is sent before the final 100% so the result is available when completion is
        // reported. updatePercent skips the row update at 100.
        updatePercent(100, ResManager.loadKDString("执行完成", "BgmReportImportDataTask_1", "epm-eb-formplugin", new Object[0]), null);

        // 刷新导入日志记录的状态
        String exportFileId = formView.getPageCache().get("errorFileId");
        // On failure the row gets status IMPORT_FAIL and the error message. On success only the
        // progress is set to "100%", and this branch writes no status. The heartbeat entry is
        // removed in both cases.
        if (StringUtils.isNotEmpty(exportFileId)) {
            if (!isSuccess) {
                DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? ,fstatus = ? ,ferrormsg = ? where fid = ?",
                        new Object[]{TimeServiceHelper.now(), ExportFileStatusEnum.IMPORT_FAIL.getIndex(), returnDataMap.get("errorMessage"), IDUtils.toLong(exportFileId)});
            } else {
                DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? ,fprogress = ?  where fid = ?",
                        new Object[]{TimeServiceHelper.now(), "100%", IDUtils.toLong(exportFileId)});
            }
            Cache.get().remove("importprocess_" + exportFileId);
        }

    }

    /**
     * 获取导入类型，未设置时为batch导入
     */
    private ReportImportTypeEnum getImportType() {
        // A missing value means batch import. Otherwise the string is a Base64-serialized object
        // that is deserialized and cast, so a value of any other type throws ClassCastException.
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object importType = formShowParameter.getCustomParam("importType");
        if (importType == null) {
            return ReportImportTypeEnum.IMPORT_BATCH;
        }
        return (ReportImportTypeEnum) SerializationUtils.deSerializeFromBase64(importType.toString());
    }

    /**
     * 获取选中时候entity
     */
    private Long getCurrentEntityId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentEntityId = formShowParameter.getCustomParam("currentEntityId");
        // The raw value goes to IDUtils.toLong with no null check of its own, unlike the scheme
        // getters below, which map null to 0.
        return IDUtils.toLong(currentEntityId);
    }

    private Long getCurrentPeriodId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentPeriodId = formShowParameter.getCustomParam("currentPeriodId");
        return IDUtils.toLong(currentPeriodId);
    }

    private Long getCurrentVersionId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentVersionId = formShowParameter.getCustomParam("currentVersionId");
        return IDUtils.toLong(currentVersionId);
    }

    private Long getCurrentDataTypeId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentDataTypeId = formShowParameter.getCustomParam("currentDataTypeId");
        return IDUtils.toLong(currentDataTypeId);
    }

    /**
     * 0 means not yet resolved; getModelId replaces it once a usable id is found.
     */
    private Long modelId = 0L;

    /**
     * "123" is parsed and cached as 123. A null, empty or "0" parameter keeps 0, so the parameter
     * is read again on the next call. A non-numeric value throws NumberFormatException.
     */
    public Long getModelId() {
        if (this.modelId != 0L) {
            return this.modelId;
        }
        Object modelId = formView.getFormShowParameter().getCustomParam("modelId");
        if (modelId != null) {
            String modelIdStr = modelId.toString();
            if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
                this.modelId = Long.valueOf(modelIdStr);
            }
        }
        return this.modelId;
    }

    /**
     * A null parameter gives 0; any other value is converted by IDUtils.toLong. getSchemeId and
     * getSchemeAssignId follow the same pattern.
     */
    private Long getSchemeBizRange() {
        Object bizRange = formView.getFormShowParameter().getCustomParam("bizRange");
        if (bizRange == null) {
            return 0L;
        }
        return IDUtils.toLong(bizRange);
    }

    private Long getSchemeId() {
        Object schemeId = formView.getFormShowParameter().getCustomParam("schemeId");
        if (schemeId == null) {
            return 0L;
        }
        return IDUtils.toLong(schemeId);
    }

    private Long getSchemeAssignId() {
        // execute(RequestContext, Map) copies no "schemeAssignId" key, so this reads whatever the
        // view already holds, or 0 when absent.
        Object schemeAssignId = formView.getFormShowParameter().getCustomParam("schemeAssignId");
        if (schemeAssignId == null) {
            return 0L;
        }
        return IDUtils.toLong(schemeAssignId);
    }

    /**
     * 初始化导入类
     */
    private ImportManager initImportManager() {
        // The file streams are read before the base manager is built, so a missing upload fails
        // before any manager exists.
        return new ImportManager(this.getImportStreamFromCache(this.pageCache),
                this.initImportBaseManager());
    }

    /**
     * 初始化导入实体
     *
     * @return ImportBaseManager
     */
    private ImportBaseManager initImportBaseManager() {
        // Each setting comes from a getter over the view's custom parameters, except the limits,
        // which come from fields set in execute(RequestContext, Map).
        ImportBaseManager importBaseManager = new ImportBaseManager();

        importBaseManager.setImportErrorManager(new ImportErrorManager());
        importBaseManager.setImportTypeEnum(this.getImportType());
        importBaseManager.setFormView(this.formView);
        importBaseManager.setCurrentPeriodId(this.getCurrentPeriodId());
        importBaseManager.setCurrentDataTypeId(this.getCurrentDataTypeId());
        importBaseManager.setCurrentVersionId(this.getCurrentVersionId());
        importBaseManager.setCurrentEntityId(this.getCurrentEntityId());
        importBaseManager.setCurrentEntityViewId(this.getCurrentEntityViewId());
        importBaseManager.setModelId(this.getModelId());
        importBaseManager.setCurrentReportProcessId(getProcessId());
        importBaseManager.setTaskProcessId(this.getTaskProcessId());
        importBaseManager.setCurrentTemplateNumber(this.getCurrentTemplateNumber());
        importBaseManager.setCurrentDataUnit(this.getCurrentDataUnit());
        // This uses the modelId field rather than getModelId(), so it depends on setModelId above,
        // or saveImportLogEntry earlier, having already resolved the id.
        importBaseManager.setModelCacheHelper(getModelCacheHelper(this.modelId));
        importBaseManager.setSchemeId(this.getSchemeId());
        importBaseManager.setSchemeAssignId(this.getSchemeAssignId());
        importBaseManager.setSchemeBizRange(this.getSchemeBizRange());
        importBaseManager.setProcessType(this.getProcessType());
        // Hands over this task, giving the import access to its public progress methods.
        importBaseManager.setBgmReportImportDataTask(this);
        importBaseManager.setMaxFileCount(this.maxFileCount);
        importBaseManager.setMaxSheetCount(this.maxSheetCount);
        importBaseManager.setMaxCellCount(this.maxCellCount);
        importBaseManager.setImportDataTypeEnum(getImportDataTypeEnum());
        return importBaseManager;
    }

    /**
     * 初始化导入类并执行导入
     */
    private ImportExcelResult handleImportData() {
        // Runs on the pool thread; the trace id logged is the one the submitting lambda copied in.
        log.info("begin importData,traceId:" + RequestContext.get().getTraceId());
        ImportManager importManager = this.initImportManager();
        return importManager.execute();
    }

    /**
     * A null parameter and an unknown code both fall back to value_cover_import; only the null
     * case is logged.
     */
    private ImportDataTypeEnum getImportDataTypeEnum() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object importDataType = formShowParameter.getCustomParam("importDataType");
        if (importDataType == null) {
            log.info("importDataType is null.");
            return ImportDataTypeEnum.value_cover_import;
        } else {
            ImportDataTypeEnum enumByCode = ImportDataTypeEnum.getEnumByCode(importDataType.toString());
            if (enumByCode == null) {
                return ImportDataTypeEnum.value_cover_import;
            }
            return enumByCode;
        }
    }

    /**
     * modelCacheHelper
     */
    private IModelCacheHelper modelCacheHelper1 = null;

    /**
     * The helper is created once and kept. Later calls ignore their argument and return the first
     * helper, even for a different model id.
     */
    private IModelCacheHelper getModelCacheHelper(Long modelId) {
        if (modelCacheHelper1 == null) {
            this.modelCacheHelper1 = ModelCacheContext.getOrCreate(modelId);
        }
        return this.modelCacheHelper1;
    }

    /**
     * 获取当前模板编码
     */
    private String getCurrentTemplateNumber() {
        // A missing template number becomes an empty string; getCurrentDataUnit does the same.
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentTemplateNumber = formShowParameter.getCustomParam("currentTemplateNumber");
        if (currentTemplateNumber == null) {
            return "";
        }
        return currentTemplateNumber.toString();
    }

    private String getCurrentDataUnit() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentDataUnit = formShowParameter.getCustomParam("currentDataUnit");
        if (currentDataUnit == null) {
            return "";
        }
        return currentDataUnit.toString();
    }

    /**
     * 获取当前entity视图Id
     */
    private Long getCurrentEntityViewId() {
        // Converted with IDUtils.toLong directly, with no null check of its own.
        return IDUtils.toLong(formView.getFormShowParameter().getCustomParam("currentEntityViewId"));
    }

    private String getProcessType() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object processtype = formShowParameter.getCustomParam("processtype");
        // A missing process type becomes an empty string.
        return processtype == null ? "" : processtype.toString();
    }

    private Long getProcessId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object processId = formShowParameter.getCustomParam("processId");
        return IDUtils.toLong(processId);
    }

    private Long getTaskProcessId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object taskprocessId = formShowParameter.getCustomParam("taskprocessId");
        return IDUtils.toLong(taskprocessId);
    }


    /**
     * 从缓存中获取返回导入的Excel
     *
     * @param pageCache 存有上传文件地址的页面缓存
     * @return 导入的Excel文件信息
     */
    public List<ImportExcelFileInfo> getImportStreamFromCache(IPageCache pageCache) {
        // Each upload URL's query string is split into key=value pairs, and "configKey" and "id"
        // locate the file in the temp file cache. Values are used without URL decoding, and a pair
        // without "=" throws ArrayIndexOutOfBoundsException. The opened streams are handed to the
        // caller and not closed here.
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory
                .getCommonCacheFactory().getTempFileCache();
        String fileUrl = pageCache.get("fileUrl");
        List<ImportExcelFileInfo> result = new ArrayList<>(16);
        if (fileUrl != null) {
            // A null fileUrl or an empty list produces no files and ends in the "please upload"
            // error below.
            List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
            if (CollectionUtils.isEmpty(urls)) {
                return result;
            }
            try {
                Set<String> fileNames = new HashSet<>(16);
                int index = 0;
                for (String url : urls) {
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(16);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    ImportExcelFileInfo importExcelFileInfo = new ImportExcelFileInfo();
                    String filename = content.getFilename();
                    // Only first occurrences of a name are recorded. Later copies get the loop
                    // index as a suffix: a.xlsx, b.xlsx, a.xlsx becomes a.xlsx, b.xlsx, a.xlsx_2.
                    if(fileNames.contains(content.getFilename())){
                        importExcelFileInfo.setFileName(filename+"_"+index);
                    } else {
                        importExcelFileInfo.setFileName(filename);
                        fileNames.add(filename);
                    }
                    importExcelFileInfo.setInputStream(inputStream);
                    importExcelFileInfo.setLength(content.getLength());
                    result.add(importExcelFileInfo);
                    index++;
                }
            } catch (MalformedURLException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("上传文件解析失败。", "BgmReportImportDataPlugin_52", "epm-eb-formplugin", new Object[0]));
            }
        }
        // Reached with an empty result when fileUrl is missing or the list is empty.
        if (result.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "BgmReportImportDataPlugin_53", "epm-eb-formplugin", new Object[0]));
        }
        return result;
    }

    /**
     * Reports only the percentage; unlike updatePercent it touches neither the cache heartbeat nor
     * the log record row.
     */
    public void feedBackProgress(int progress) {
        feedbackProgress(progress);
    }
}

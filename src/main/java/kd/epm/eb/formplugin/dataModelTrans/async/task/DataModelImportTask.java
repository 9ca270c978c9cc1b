/*
 * Runs a scheduled background task that imports model definitions, either from one uploaded file
 * or from several zipped JSON exports of a main model and its sub-models, while a per-tenant
 * distributed lock keeps a second import from running at the same time. execute decodes the
 * request, takes the lock and hands off to doExecute, which picks the single-file path when the
 * request has no temp file names and the multi-file path otherwise. The multi-file path saves each
 * file inside one new transaction and collects each form's exported id-to-number pairs. Before the
 * transaction closes, it rewrites cross-model id references by number, and the whole batch is
 * rolled back if any file broke the import. Sync steps then run outside that transaction. Once a
 * request is decoded, each outcome goes both into the task's custom feedback map and into the
 * transport log: status "1" with progress 100 on success, or "0" with -1 on failure.
 */
package kd.epm.eb.formplugin.dataModelTrans.async.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.DataModelFormCommon;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.controller.DataModelTransportLogController;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportRequest;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportMain;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @Description: 模型导入数据任务
 */
public class DataModelImportTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(DataModelImportTask.class);

    /**
     * Copies the request's options into a new import param. The from/to model ids pass through a
     * string: a null id becomes "" and then null, while a present id such as 42 becomes "42" and
     * then 42L again.
     */
    private DataModelImportParam getImportParam(DataModelImportRequest dataModelImportRequest){
        String fileUrl = dataModelImportRequest.getFileUrl();
        String fromModelID = dataModelImportRequest.getFromModelId() == null ? "" : dataModelImportRequest.getFromModelId() + "";
        String toModelID = dataModelImportRequest.getToModelId() == null ? "" : dataModelImportRequest.getToModelId() + "";
        DataModelImportParam ImportParam = new DataModelImportParam(dataModelImportRequest.isExist(), dataModelImportRequest.getImportType(), dataModelImportRequest.getImportModelTypeEnum());
        ImportParam.setFromModelID(StringUtils.isEmpty(fromModelID)?null:Long.valueOf(fromModelID));//选择的模型导入的模型ID
        ImportParam.setToModelID(StringUtils.isEmpty(toModelID)?null:Long.valueOf(toModelID));//选择的模型导入的模型ID
        ImportParam.setDatasourceId(dataModelImportRequest.getDatasourceId());
        ImportParam.setFileUrl(fileUrl);//导入文件地址
        ImportParam.setExist(dataModelImportRequest.isExist());//是否覆盖选择的模型
        ImportParam.setFileName(dataModelImportRequest.getFileName());//导入文件名称
        ImportParam.setBreakImport(dataModelImportRequest.isBreakImport());
        ImportParam.setSkipErrData(dataModelImportRequest.isSkipErrData());
        ImportParam.setSqlBatch(dataModelImportRequest.getSqlBatch());
        ImportParam.setUseSync(dataModelImportRequest.isUseSync());
        return ImportParam;
    }

    /**
     * Scheduler entry point; the request is expected under the key "dataModelImportRequest" in
     * params.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        DataModelUtil.doLog("begin import task.",log);
        // A missing map or request entry ends the task at 100% without touching the transport log,
        // because the log id lives inside the request.
        if(params==null){
            DataModelUtil.doLog("map is null.",log);
            feedbackProgress(100);
            return;
        }
        Object dataModelImportRequestObj = params.get("dataModelImportRequest");
        if(dataModelImportRequestObj==null){
            DataModelUtil.doLog("dataModelImportRequestObj is null.",log);
            feedbackProgress(100);
            return;
        }
        // The request arrives as a Base64 string of a serialized DataModelImportRequest. It is
        // decoded before the lock is taken so that the busy path below can still read its log id
        // and import type.
        DataModelImportRequest dataModelImportRequest = (DataModelImportRequest) SerializationUtils.deSerializeFromBase64(dataModelImportRequestObj.toString());
        // The lock name carries the tenant id, so imports for one tenant run one at a time.
        // Try-with-resources closes the lock handle after the finally below has released it.
        try (DLock acquire = DLock.create("epm-eb-dataModelImportTask-" + RequestContext.get().getTenantId())) {
            boolean isLock = acquire.tryLock();
            try {
                if (isLock) {
                    doExecute(dataModelImportRequest);
                    return;
                }

                // Lock not obtained: the same busy message goes to the feedback data with status
                // error, and to the transport log with state "0" and progress -1.
                Map<String,Object> feedBackData = new HashMap<>(16);
                feedBackData.put("transportLogId", dataModelImportRequest.getTransportLogId());
                feedBackData.put("importModelType",dataModelImportRequest.getImportModelTypeEnum().getCode());
                feedBackData.put("status","error");
                feedBackData.put("errorMessage",ResManager.loadKDString("已有用户正在进行模型传输，请稍后再试。", "DataModelImportTask_002", "epm-eb-formplugin"));
                DataModelTransportLogController.getInstance().updateLog(IDUtils.toLong(dataModelImportRequest.getTransportLogId()),"0", ResManager.loadKDString("已有用户正在进行模型传输，请稍后再试。", "DataModelImportTask_002", "epm-eb-formplugin"),"",-1);
                feedbackCustomdata(feedBackData);
                feedbackProgress(100);

            } finally {
                // Unlock only when tryLock returned true, so a task that never held the lock does
                // not release the one held by the running import.
                if (isLock) {
                    acquire.unlock();
                }
            }
        }
    }

    /**
     * Runs the chosen import path, which fills the feedback map with status, results or error. It
     * then sends that map and finishes at 100%.
     */
    private void doExecute(DataModelImportRequest dataModelImportRequest){

        List<String> tempFileNames = dataModelImportRequest.getTempFileNames();
        Long transportLogId = dataModelImportRequest.getTransportLogId();

        Map<String,Object> feedBackData = new HashMap<>(16);
        feedBackData.put("transportLogId",transportLogId);
        feedBackData.put("importModelType",dataModelImportRequest.getImportModelTypeEnum().getCode());

        feedbackProgress(0,ResManager.loadKDString("正在进行体系导入", "DataModelExportMain_007", "epm-eb-formplugin"),null);

        // No temp file names means a single import driven by the request's file URL; a list means
        // one zipped export per main or sub model.
        if(CollectionUtils.isEmpty(tempFileNames)){
            doSingleModelImport(dataModelImportRequest,feedBackData);
        }else{//主子模型
            doMainSubModelImport(dataModelImportRequest,feedBackData);
        }

        feedbackCustomdata(feedBackData);
        feedbackProgress(100);
    }

    /**
     * Imports one model through DataModelImportMain.doSave. Any exception, including one raised
     * while building the param, becomes an error status and a failed log entry instead of
     * propagating.
     */
    private void doSingleModelImport(DataModelImportRequest dataModelImportRequest,
                                     Map<String,Object> feedBackData){

        Long transportLogId = dataModelImportRequest.getTransportLogId();
        try {
            DataModelImportParam importParam = getImportParam(dataModelImportRequest);
            DataModelImportResult result = new DataModelImportMain().doSave(importParam);

            feedBackData.put("status","success");
            feedBackData.put("importResult",SerializationUtils.serializeToBase64(result));

            // The parsed JSON is cleared before the param is Base64-serialized into the feedback
            // data, so the feedback carries the settings but not the imported document.
            importParam.setJsonAllObject(null);
            feedBackData.put("importParam",SerializationUtils.serializeToBase64(importParam));

            DataModelTransportLogController.getInstance().updateLog(IDUtils.toLong(transportLogId),"1",null,"",100);

        }catch (Exception e){

            // The exception message serves as both the feedback error and the log message.
            feedBackData.put("status","error");
            feedBackData.put("errorMessage",e.getMessage());

            DataModelTransportLogController.getInstance().updateLog(IDUtils.toLong(transportLogId),"0",e.getMessage(),"",-1);
        }
    }

    /**
     * Imports several exported models in list order inside one new transaction; any exception
     * there, including the one thrown on purpose when a file had errors, marks the whole
     * transaction for rollback. Afterwards SyncProcess and SyncProcessOther run for each saved
     * file, and errorMessage, which either phase may set, decides the final status.
     */
    private void doMainSubModelImport(DataModelImportRequest dataModelImportRequest,
                                      Map<String,Object> feedBackData){

        Map<String, String> modelNumberResetMap = dataModelImportRequest.getModelNumberResetMap();
        Map<String, String> beforeAfterResetNumberMap = dataModelImportRequest.getBeforeAfterResetNumberMap();
        Long transportLogId = dataModelImportRequest.getTransportLogId();

        List<String> tempFileNames = dataModelImportRequest.getTempFileNames();
        // importParams and syncResults grow together for each file that reached doSave, so index j
        // pairs a param with its result in the sync loop. results and errorParams are paired the
        // same way but hold only files that broke the import.
        List<DataModelImportParam> importParams = new ArrayList<>(16);
        List<DataModelImportResult> results = new ArrayList<>(16);
        List<DataModelImportResult> syncResults = new ArrayList<>(16);
        List<DataModelImportParam> errorParams = new ArrayList<>(16);
        Set<String> hasErrorDataModelNumbers = new HashSet<>(16);
        // Keyed by "parentNumber#modelNumber". The nested maps go table name, then column, then
        // form id, then an old exported id mapped to the set of row keys whose column holds it;
        // beforeCommitTransaction reads this structure.
        Map<String,Map<String, Map<String, Map<String, Map<Long, Set<Long>>>>>> mainSubModelUpdateMap = new HashMap<>(16);
                //模型上挂着的formlist 1,2
                Map<String,

                        //formlist实体对应的  id number
                        Map<Long,String>
                > idAndNumberMapFromJson = new LinkedHashMap<>(16);
        // Stays empty unless the transaction phase or the sync phase catches an exception; the
        // sync phase overwrites any earlier message.
        String errorMessage = "";

        feedbackProgress(0,ResManager.loadKDString("正在进行体系导入", "DataModelExportMain_007", "epm-eb-formplugin"),null);

        // requiresNew gives this batch its own transaction, so markRollback below undoes every
        // file's save and the reference updates together.
        try(TXHandle txHandle = TX.requiresNew("epm-eb-dataModelImportTask")) {
            try {

                int i = 1;

                for(String tempFileName:tempFileNames){

                    // File i of n reports 99*i/n, truncated, leaving 100 for the end of the sync
                    // phase. With 3 files, file 1 gives 33: it reports 16 before saving and 33
                    // after.
                    int schedule = (int)(99.0*i/tempFileNames.size());

                    // Unpacks the cached zip and returns the extracted entry name. Null means the
                    // zip is not an export from this feature, and the thrown error aborts the
                    // whole transaction.
                    String name = DataModelReadJsonFile.getInstance().unCompressFile(new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempFileName)));
                    if(name==null){
                        DataModelUtil.doLog("name is null.",log);
                        throw new KDBizException(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_01", "epm-eb-formplugin"));
                    }

                    // FilenameUtils.getName drops any directory part of the entry name, so the
                    // file is read and deleted by its base name in the current working directory.
                    File file1 = new File(FilenameUtils.getName(name));

                    String jsonStr;
                    try (InputStream is = Files.newInputStream(Paths.get(FilenameUtils.getName(file1.getPath())))) {
                        jsonStr = IOUtils.toString(is, StandardCharsets.UTF_8);
                        DataModelReadJsonFile.deleteFile(file1);
                    }

                    DataModelReadJsonFile.deleteFile(new File(FilenameUtils.getName(name)));
                    // getEncryptJson may return raw JSON text or an already parsed JSONObject.
                    // Text is parsed with OrderedField so the loop below visits forms in file
                    // order rather than hash order.
                    Object object = DataModelReadJsonFile.getInstance().getEncryptJson(jsonStr);
                    JSONObject jsonObject;

                    if(object instanceof String){
                        jsonObject = JSONObject.parseObject((String) object, Feature.OrderedField);
                    }else{
                        jsonObject = (JSONObject)object;
                    }

                    // Each file is imported as a new model: overwrite is off and the ids and
                    // target number are cleared, so only a number reset below can set the target
                    // number.
                    DataModelImportParam importParam = getImportParam(dataModelImportRequest);
                    importParam.setExist(false);
                    importParam.setFromModelID(null);
                    importParam.setToModelID(null);
                    importParam.setToModelNumber(null);

                    // Number resets write to row 1 of the model table (row 0 is skipped
                    // throughout), setting both FSHOWNUMBER and FNUMBER. For example, temp file
                    // "tmp1" mapped to "M02" imports as M02.
                    if(modelNumberResetMap!=null){
                        String resetNumber = modelNumberResetMap.get(tempFileName);
                        JSONObject modelJsonObject = jsonObject.getJSONObject(DataModelTransEnum.model.getFormID());
                        if(StringUtils.isNotEmpty(resetNumber)){
                            modelJsonObject.getJSONArray(DataModelTransEnum.model.getTableName()).getJSONObject(1).put(
                                    "FSHOWNUMBER",resetNumber
                            );
                            modelJsonObject.getJSONArray(DataModelTransEnum.model.getTableName()).getJSONObject(1).put(
                                    "FNUMBER",resetNumber
                            );
                            importParam.setToModelNumber(resetNumber);
                        }

                        // The parent number is read after the reset and is remapped when the
                        // parent model was itself renumbered; old "P01" mapped to "P09" rewrites
                        // FPARENTNUMBER to P09.
                        String fparentnumber = modelJsonObject.getJSONArray(DataModelTransEnum.model.getTableName()).getJSONObject(1).getString("FPARENTNUMBER");

                        if(beforeAfterResetNumberMap!=null) {
                            String after_parentNumber = beforeAfterResetNumberMap.get(fparentnumber);
                            if (StringUtils.isNotEmpty(after_parentNumber)) {
                                modelJsonObject.getJSONArray(DataModelTransEnum.model.getTableName()).getJSONObject(1).put(
                                        "FPARENTNUMBER", after_parentNumber
                                );
                            }

                            //还需要处理下主子模型实体里面的父模型编码
                            JSONObject mainSubModelBaseJson = jsonObject.getJSONObject(DataModelTransEnum.mainsubmodelbase.getFormID());
                            // The main/sub model base form, when present, holds the parent model
                            // number in its FNUMBER, so the same old-to-new remap is applied to
                            // it.
                            if(mainSubModelBaseJson!=null) {
                                String fnumber = mainSubModelBaseJson.getJSONArray(DataModelTransEnum.mainsubmodelbase.getTableName()).getJSONObject(1).getString("FNUMBER");
                                String after_number = beforeAfterResetNumberMap.get(fnumber);
                                if (StringUtils.isNotEmpty(after_number)) {
                                    mainSubModelBaseJson.getJSONArray(DataModelTransEnum.mainsubmodelbase.getTableName()).getJSONObject(1).put(
                                            "FNUMBER", after_number
                                    );
                                }
                            }
                        }
                    }


                    String modelNumber = "";
                    String parentNumber = "";

                    // Walks each form in the JSON to build idAndNumberMapFromJson, which maps old
                    // exported ids to business numbers per form; beforeCommitTransaction uses it
                    // to find new ids. The walk also picks up this file's model and parent
                    // numbers.
                    for(Map.Entry<String,Object> entry: jsonObject.entrySet()){
                        String formID = entry.getKey();
                        JSONObject value = (JSONObject)entry.getValue();

                        // The mask entry and the two main/sub bookkeeping forms are not indexed by
                        // id.
                        if("mask".equals(formID)||
                                DataModelTransEnum.mainsubmodelbase.getFormID().equalsIgnoreCase(formID)||
                                DataModelTransEnum.mainsubmodelsynclog.getFormID().equalsIgnoreCase(formID)
                        ){
                            continue;
                        }

                        if(DataModelTransEnum.model.getFormID().equalsIgnoreCase(formID)){
                            JSONArray model = value.getJSONArray(DataModelTransEnum.model.getTableName());
                            if(model==null){
                                log.info("model json is null.");
                                // A missing model table or row 1 stops the scan of this file's
                                // remaining forms. The file is still saved below, with modelNumber
                                // left empty.
                                break;
                            }
                            JSONObject modelJsonObj = model.getJSONObject(1);
                            if(modelJsonObj!=null){
                                modelNumber = modelJsonObj.getString("FSHOWNUMBER");
                                Long fid = modelJsonObj.getLong("FID");
                                parentNumber = modelJsonObj.getString("FPARENTNUMBER");
                                Map<Long, String> longStringMap = idAndNumberMapFromJson.computeIfAbsent(formID, t -> new LinkedHashMap<>(16));
                                longStringMap.put(fid,modelNumber);
                            }else{
                                log.info("model json is null.");
                                break;
                            }
                        }else{
                            // The form's map is created before the enum check, so an unknown form
                            // still leaves an empty map. Entries for the same form from several
                            // files share one map, and a repeated id keeps the last number.
                            Map<Long, String> longStringMap = idAndNumberMapFromJson.computeIfAbsent(formID, t -> new LinkedHashMap<>(16));
                            DataModelTransEnum enumByFormID = DataModelTransEnum.getEnumByFormID(formID);
                            if(enumByFormID==null){
                                continue;
                            }
                            JSONArray model1 = value.getJSONArray(enumByFormID.getTableName());

                            // A form whose table key is absent ends the scan of this file. A table
                            // with only row 0 has no data rows and is skipped.
                            if(model1==null){
                                break;
                            }

                            if(model1.size()<2){
                                continue;
                            }

                            int i1 = 0;

                            // Row 0 is passed over; from row 1 on, the enum's id and number
                            // columns give one id-to-number pair per row.
                            for (Object o : model1) {
                                JSONObject jsonObjTemp = (JSONObject) o;
                                if (i1 == 0) {//第一行为忽略的
                                    i1++;
                                    continue;
                                }

                                String fnumber = jsonObjTemp.getString(enumByFormID.getFnumber());
                                Long fid = jsonObjTemp.getLong(enumByFormID.getFID());
                                longStringMap.put(fid, fnumber);

                                i1++;
                            }

                        }
                    }

                    importParam.setJsonAllObject(jsonObject);
                    log.info("begin doSave.");
                    feedBackImportProgress((int) (schedule/2.0), transportLogId);

                    // doSave runs inside the open transaction. Its result and param are kept for
                    // the sync phase whether or not this file breaks the import.
                    DataModelImportResult result = new DataModelImportMain().doSave(importParam);
                    syncResults.add(result);
                    importParams.add(importParam);

                    // When the file breaks the import, its JSON is dropped, its model number is
                    // kept for the error message, and it gets no reference updates. i is not
                    // advanced on this path, so the next file reports the same progress values.
                    if(DataModelCommon.getInstance().isBreakImport(result,importParam)){//界面选择中断导入或者出错情况中断导入看单个结果主实体数据是否报错
                        DataModelUtil.doLog("after_saveJson_isBreakImport: ture",log);
                        importParam.setJsonAllObject(null);
                        hasErrorDataModelNumbers.add(modelNumber);
                        results.add(result);
                        errorParams.add(importParam);
                        continue;
                    }

                    // Only files with references to rewrite are recorded; computeIfAbsent keeps
                    // the first map when two files share one parent#model key.
                    if(result.getMainSubModelUpdateMap().size()>0){
                        mainSubModelUpdateMap.computeIfAbsent(parentNumber + "#" + modelNumber, t -> result.getMainSubModelUpdateMap());
                    }

                    feedBackImportProgress(schedule, transportLogId);
                    i++;
                }

                // References are rewritten before the error check, so those updates share the
                // transaction and roll back with it if any file failed.
                beforeCommitTransaction(mainSubModelUpdateMap,idAndNumberMapFromJson);
                feedBackData.put("status","success");

                // Any broken file turns the whole batch into a failure: the error tips are zipped
                // for download and the URL is kept for the log. The thrown exception then reaches
                // the catch below, which rolls back every file.
                if(CollectionUtils.isNotEmpty(results)) {
                    List<JSONObject> jsonObjectList = new ArrayList<>(16);
                    int j = 0;
                    for (DataModelImportResult result : results) {
                        // Error results are matched to their own params by j, which advances for
                        // every error result.
                        DataModelImportParam importParam = errorParams.get(j++);
                        JSONObject tipJsonObject = DataModelFormCommon.getTipJsonObject(result);
                        if (tipJsonObject == null) {
                            continue;
                        }
                        // Each tip is labelled with the target number set by a reset, followed by
                        // "_ERR".
                        tipJsonObject.put("modelNumber",importParam.getToModelNumber()+"_ERR");
                        jsonObjectList.add(tipJsonObject);
                    }

                    String url = DataModelCommon.downloadZipFile(null, jsonObjectList);
                    feedBackData.put("url", url);

                    // The failing model numbers are joined with ";" in HashSet order, e.g.
                    // "S01;S02".
                    throw new KDBizException(ResManager.loadResFormat("体系“%1”导入存在错误数据，请下载查看错误日志文件。", "DataModelImportTask_001", "epm-eb-formplugin",String.join(";",hasErrorDataModelNumbers)));
                }

            } catch (Exception e){
                // The "success" status set earlier stays in the map until the final check replaces
                // it, because errorMessage now holds this exception's message.
                txHandle.markRollback();
                log.error(e);
                errorMessage = e.getMessage();
            }
        }

        // The sync phase runs once the transaction block has closed, whether it committed or
        // rolled back.
        feedbackProgress(99,ResManager.loadKDString("正在处理体系关联数据", "DataModelExportMain_008", "epm-eb-formplugin"),null);

        DataModelImportMain dataModelImportMain = new DataModelImportMain();
        try {
            KDBizException syncErr = null;
            // Each saved file is synced, broken ones included. Only the first KDBizException from
            // SyncProcess is held, so the remaining files and SyncProcessOther still run; any
            // other exception stops the loop at once.
            for (int j = 0; j < importParams.size(); j++) {
                DataModelImportParam importParam = importParams.get(j);
                DataModelImportResult dataModelImportResult = syncResults.get(j);
                try {
                    dataModelImportMain.SyncProcess(dataModelImportResult, importParam);
                } catch (KDBizException e) {
                    syncErr = syncErr == null ? e : syncErr;
                }
                dataModelImportMain.SyncProcessOther(dataModelImportResult, importParam);
            }
            // Rethrowing the held error sends it to the catch below and skips the final 100%
            // report.
            if (syncErr != null) {
                throw syncErr;
            }
            feedBackImportProgress(100, transportLogId);
        }catch (Exception e){
            log.error(e);
            errorMessage = e.getMessage();
        }

        // An error from either phase ends as status error, with the download URL, if any, passed
        // to the log; otherwise the log is marked done at 100.
        if(StringUtils.isNotEmpty(errorMessage)){
            feedBackData.put("status","error");
            feedBackData.put("errorMessage",errorMessage);
            DataModelTransportLogController.getInstance().updateLog(IDUtils.toLong(transportLogId),"0",errorMessage,feedBackData.get("url")+"",-1);
        }else{
            DataModelTransportLogController.getInstance().updateLog(IDUtils.toLong(transportLogId),"1",null,"",100);
        }
    }

    /**
     * Runs the statement on the "epm" database route; here it is called inside the batch
     * transaction opened by doMainSubModelImport.
     */
    private void executeSql(SqlBuilder sqlBuilder){
        DB.execute(DBRoute.of("epm"),sqlBuilder);
    }
    /**
     * Rewrites id references to the ids the saved records now have. Each old id from the export
     * becomes a number through idAndNumberMapFromJson; that number is looked up among the form's
     * current records under the parent model, then under the child model. The matching id is then
     * written into the listed rows.
     */
    private void beforeCommitTransaction(Map<String, Map<String, Map<String, Map<String, Map<Long, Set<Long>>>>>> mainSubModelUpdateMap,
                                         Map<String, Map<Long, String>> idAndNumberMapFromJson){
        // These two values carry over between forms: a form with no DataModelTransEnum entry
        // reuses the field chosen for the last form that had one, or "number" if none had one yet.
        String number_flag = "number";
        String selectFields = "id, number";
        for (Map.Entry<String, Map<String, Map<String, Map<String, Map<Long, Set<Long>>>>>> entry : mainSubModelUpdateMap.entrySet()) {
            String key = entry.getKey();
            // The key was built as parent#model, so "P01#S01" gives parent P01 and model S01.
            String[] split = key.split("#");
            String parentModelNumber = split[0];
            String modelNumber = split[1];

            Map<String, Map<String, Map<String, Map<Long, Set<Long>>>>> value = entry.getValue();
            //前端要更新的表
            for (Map.Entry<String, Map<String, Map<String, Map<Long, Set<Long>>>>> needUpdateTableEntry : value.entrySet()) {
                String needUpdateTableName = needUpdateTableEntry.getKey();

                Map<String, Map<String, Map<Long, Set<Long>>>> needUpdateValue = needUpdateTableEntry.getValue();
                //前端要更新的表的字段 bosRole
                for (Map.Entry<String, Map<String, Map<Long, Set<Long>>>> mapEntry : needUpdateValue.entrySet()) {
                    String needUpdateField = mapEntry.getKey();
                    Map<String, Map<Long, Set<Long>>> needUpdateFormIdMap = mapEntry.getValue();
                    for (Map.Entry<String, Map<Long, Set<Long>>> formIdEntry : needUpdateFormIdMap.entrySet()) {
                        String formId = formIdEntry.getKey();

                        DataModelTransEnum enumByFormID = DataModelTransEnum.getEnumByFormID(formId);
                        if(enumByFormID!=null){
                            // The enum's number column, minus its first character, serves as the
                            // query property name.
                            number_flag = enumByFormID.getFnumber().substring(1);
                            selectFields = "id, "+number_flag;
                        }

                        Map<Long, Set<Long>> needUpdateIdMap = formIdEntry.getValue();

                        Map<Long, String> idAndNumberMap = idAndNumberMapFromJson.get(formId);
                        // Forms not indexed from the JSON have no old-id mapping and are left
                        // unchanged.
                        if (idAndNumberMap == null) continue;

                        Map<String, Long> parentNumberAndIdMap = new HashMap<>(16);

                        QFilter qFilter = new QFilter("model.shownumber", "=", parentModelNumber);

                        // For the model form itself, the candidates are all records with
                        // reporttype 7 rather than those under the parent model, and no child
                        // lookup is done.
                        if (DataModelTransEnum.model.getFormID().equalsIgnoreCase(formId)) {
                            qFilter = new QFilter("reporttype", "=", "7");
                        }

                        DynamicObjectCollection query = QueryServiceHelper.query(formId, selectFields, qFilter.toArray());

                        for (DynamicObject dynamicObject : query) {
                            parentNumberAndIdMap.put(dynamicObject.getString(number_flag), dynamicObject.getLong("id"));
                        }

                        Map<String, Long> childNumberAndIdMap = new HashMap<>(16);

                        if(!DataModelTransEnum.model.getFormID().equalsIgnoreCase(formId)){
                            QFilter qFilter1 = new QFilter("model.shownumber", "=", modelNumber);
                            DynamicObjectCollection query1 = QueryServiceHelper.query(formId, selectFields, qFilter1.toArray());
                            for (DynamicObject dynamicObject : query1) {
                                childNumberAndIdMap.put(dynamicObject.getString(number_flag), dynamicObject.getLong("id"));
                            }
                        }


                        for (Map.Entry<Long, Set<Long>> longSetEntry : needUpdateIdMap.entrySet()) {
                            Long needUpdateId = longSetEntry.getKey();

                            Set<Long> needUpdatePkIds = longSetEntry.getValue();

                            String number = idAndNumberMap.get(needUpdateId);
                            if (number == null) {
                                log.info("DataModelImportTask beforecommitTransaction number is null.");
                                continue;
                            }

                            // Parent records win; the child records are used only when the parent
                            // lookup gives no usable id. Example: old id 100 maps to "A01" in the
                            // JSON, A01 is found with id 200, so the column is set to 200 for the
                            // listed rows.
                            Long realId = parentNumberAndIdMap.get(number);

                            if(IDUtils.isEmptyLong(realId)){
                                realId = childNumberAndIdMap.get(number);
                            }

                            if(realId==null){
                                log.info("number:"+number);
                                log.info("DataModelImportTask beforecommitTransaction realId is null.");
                                continue;
                            }

                            // One UPDATE per old id sets the column to the new id for all of that
                            // id's listed row keys.
                            SqlBuilder sqlBuilder = new SqlBuilder();
                            sqlBuilder.append("update "+needUpdateTableName+" set "+needUpdateField+" = ? where ",new Object[]{realId});
                            // The key column depends on the table: fpkid for the biz-mode table,
                            // fid for the sync log and main/sub base tables, and fentryid for any
                            // other table.
                            if("t_eb_mainsubmodel_bizmode".equals(needUpdateTableName)){
                                sqlBuilder.appendIn(" fpkid ",needUpdatePkIds.toArray());
                            }else if(("t_eb_submodelsync_log".equals(needUpdateTableName))||
                                    (DataModelTransEnum.mainsubmodelbase.getTableName().equalsIgnoreCase(needUpdateTableName))){
                                sqlBuilder.appendIn(" fid ",needUpdatePkIds.toArray());
                            }else{
                                sqlBuilder.appendIn(" fentryid ",needUpdatePkIds.toArray());
                            }

                            executeSql(sqlBuilder);
                        }

                    }
                }
            }

        }
    }

    /**
     * Sends the same percentage to the scheduler and to the transport log so both show the same
     * progress.
     */
    public void feedBackImportProgress(int i,Long transportLogId) {
        feedbackProgress(i);
        DataModelTransportLogController.getInstance().updateProgress(transportLogId, i);
    }
}

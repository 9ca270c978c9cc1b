package kd.epm.eb.formplugin.sonmodel.sync.service;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.sonmodel.MainSubTransportRangeEnum;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubLoadModelJsonParam;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubModelTransApi;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.sonmodel.sync.entity.BgmdMainSubModelLog;
import kd.epm.eb.formplugin.sonmodel.sync.enums.MainSubModelSyncStatusEnum;
import kd.epm.eb.formplugin.sonmodel.sync.enums.MainSubModelSyncTypeEnum;
import kd.epm.eb.spread.template.cache.TemplateCache;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BgmdMainSubModelSyncService {

    private static final Log log = LogFactory.getLog(BgmdMainSubModelSyncService.class);



    /**
     * Syncs one sub-model against its main model: loads the model JSON, computes adds and edits,
     * imports the result in a new transaction, and records the sync log and status.
     */
    public void syncSubModel(DynamicObject mainSubModelBaseScheme,
                             DynamicObject mainModelObj,
                             DynamicObject subModelObj,
                             String subModelNumber,
                             Map<String, Set<Long>> param,
                             OutputTypeEnum transTypeEnum,
                             ModelSyncParam modelSyncParam) {
        addLog("subModelNumber", subModelNumber);
        // Missing inputs end the call silently after logging the number. No lock is created and
        // nothing is recorded.
        if (Objects.isNull(mainModelObj) || Objects.isNull(subModelObj) || Objects.isNull(mainSubModelBaseScheme)) {
            return;
        }
        long mainModelId = mainModelObj.getLong("id");
        //主体系
        IModelCacheHelper mainModelCacheHelper = ModelCacheContext.getOrCreate(mainModelId);
        long subModelId = subModelObj.getLong("id");
        //子体系
        IModelCacheHelper subModelCacheHelper = ModelCacheContext.getOrCreate(subModelId);
        //子体系名称
        String subModelName = subModelObj.getString("name");
        long subModelDataSourceId = subModelObj.getLong("datasource.id");
        // The previous sync date and status are kept so they can be restored when nothing is
        // synced, and the date drives the add-data filter.
        Date syncdate = subModelObj.getDate("syncdate");
        String syncstatus = subModelObj.getString("syncstatus");
        //获取分布式锁
        DLock dLock = DLock.create("/subModelSync/" + subModelId);
        try {
            Map<String, List<BgmdMainSubModelLog>> subModelSyncLogListMap = null;
            // One timestamp is shared by the import, the logs and the status update, so they all
            // record the same sync time.
            Date newSyncDate = TimeServiceHelper.now();
            // A one-element array lets `importModel` hand back its result. The slot stays null
            // when no import ran, which the checks further down rely on.
            DataModelImportResult[] resultArr = new DataModelImportResult[1];
            MainSubLoadModelJsonParam mainSubLoadModelJsonParam = new MainSubLoadModelJsonParam();
            Map<String, Set<Long>> paramTemp = null;
            // With a null `param`, `paramTemp` stays null and is passed to the loader as-is.
            if (param != null) {
                //处理业务模型同步  start
                Set<Long> mainModelBizModelIds = param.get(DataModelTransEnum.bizmodel.getFormID());
                if (CollectionUtils.isNotEmpty(mainModelBizModelIds)) {
                    QFilter filter = new QFilter("id", "in", mainModelBizModelIds);
                    DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel", "id, number", filter.toArray());
                    Set<Long> subModelBizModelIds = new HashSet<>(16);
                    Set<String> subModelBizModelNumbers = new HashSet<>(16);
                    for (DynamicObject dynamicObject : query) {
                        String number = dynamicObject.getString("number");
                        subModelBizModelNumbers.add(number);
                    }
                    // If none of the selected main-model business models exist, the number set is
                    // empty and the sub-model lookup is skipped.
                    if (CollectionUtils.isNotEmpty(subModelBizModelNumbers)) {
                        QFilter filter1 = new QFilter("model", "=", subModelId);
                        filter1.and("number", "in", subModelBizModelNumbers);
                        DynamicObjectCollection query1 = QueryServiceHelper.query("eb_businessmodel", "id", filter1.toArray());
                        for (DynamicObject dynamicObject : query1) {
                            subModelBizModelIds.add(dynamicObject.getLong("id"));
                        }
                    }
                    if (CollectionUtils.isNotEmpty(subModelBizModelIds)) {
                        // Sub-model business models with the same numbers as the selected
                        // main-model ones are added into the caller's `param` map itself. This
                        // happens before it is merged into `paramTemp`, so the caller sees the
                        // extra ids.
                        Set<Long> longs = param.computeIfAbsent(DataModelTransEnum.bizmodel.getFormID(),
                                t -> new HashSet<>(16));
                        longs.addAll(subModelBizModelIds);
                    }
                }
                //处理业务模型同步 end
                paramTemp = new HashMap<>(16);
                mergeParam(param, paramTemp);
            }
            mainSubLoadModelJsonParam.setParam(paramTemp);
            mainSubLoadModelJsonParam.setMainModelCacheHelper(mainModelCacheHelper);
            mainSubLoadModelJsonParam.setSubModelCacheHelper(subModelCacheHelper);
            mainSubLoadModelJsonParam.setTransType(transTypeEnum);
            mainSubLoadModelJsonParam.setSubModelSync(true);
            mainSubLoadModelJsonParam.setSyncSpecialFilter(false);
            mainSubLoadModelJsonParam.setMainModelId(mainModelId);


            //尝试获取锁
            boolean b = dLock.tryLock();
            try {
                //子体系同步的分录数据map
                Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam = new LinkedHashMap<>(16);
                //无法获取锁，记录日志并抛出异常
                if (!b) {
                    // When another sync of the same sub-model holds the lock, one SYNC_EMPTY log
                    // entry is saved before throwing. The sub-model's stored status and sync date
                    // are left as they were.
                    String exceptionInfo = ResManager.loadResFormat("体系“%1”正在同步，请勿同时进行。", "BgmdMainSubModelSyncService_2", "epm-eb-formplugin", subModelNumber);
                    BgmdMainSubModelLog exceptionErrorInfo = createExceptionErrorInfo(exceptionInfo, mainModelId, subModelId, newSyncDate, modelSyncParam.executeUserId);
                    subModelSyncLogListMap = new HashMap<>(16);
                    List<BgmdMainSubModelLog> bgmdMainSubModelLogs = subModelSyncLogListMap.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY.getCode(),
                            t -> new ArrayList<>(16));
                    bgmdMainSubModelLogs.add(exceptionErrorInfo);
                    BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap,subModelId);
                    throw new KDBizException(exceptionInfo);
                }
                //最终处理要的数据
                Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam = new LinkedHashMap<>(16);
                Map<String, Set<String>> addEditParamToUpdateSubModel = new HashMap<>(16);
                //处理修改的数据
                if (transTypeEnum == OutputTypeEnum.ALL || transTypeEnum == OutputTypeEnum.BIZMODEL) {
                    mainSubLoadModelJsonParam.setTransType(transTypeEnum);
                    JSONObject subModelJsonObjToGetModify = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                    getMainModelModifyData(subModelJsonObjToGetModify, syncParam, syncLogParam, addEditParamToUpdateSubModel, mainModelId,modelSyncParam);
                } else if (transTypeEnum == OutputTypeEnum.PARTIAL_SYNC) {
                    JSONObject subModelJsonObjToGetModify;
                    //如果是增量同步，无论传输类型是什么，获取修改数据时只查询模型
                    if (modelSyncParam.isAddSync) {
                        // In an incremental partial sync, only business-model data is loaded,
                        // whatever the requested transport type.
                        mainSubLoadModelJsonParam.setTransType(OutputTypeEnum.BIZMODEL);
                        subModelJsonObjToGetModify = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                    } else {
                        mainSubLoadModelJsonParam.setTransType(transTypeEnum);
                        subModelJsonObjToGetModify = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                    }
                    getMainModelModifyData(subModelJsonObjToGetModify, syncParam, syncLogParam, addEditParamToUpdateSubModel, mainModelId,modelSyncParam);
                }
                //处理新增的数据
                if (transTypeEnum == OutputTypeEnum.ALL || transTypeEnum == OutputTypeEnum.BIZMODEL) {
                    mainSubLoadModelJsonParam.setSubModelSync(false);
                    mainSubLoadModelJsonParam.setSyncSpecialFilter(true);
                    // The "add" pass reads from the main model: the sub-model helper is pointed at
                    // the main model's cache. The special filter plus the last sync date select
                    // only what the main model gained since the previous sync.
                    mainSubLoadModelJsonParam.setSubModelCacheHelper(mainModelCacheHelper);
                    mainSubLoadModelJsonParam.setSyncDate(syncdate);
                    mainSubLoadModelJsonParam.setTransType(transTypeEnum);
                    JSONObject subModelJsonObjToGetAdd = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                    getMainModelAddData(subModelJsonObjToGetAdd, syncParam, syncLogParam, syncdate, modelSyncParam, transTypeEnum, subModelNumber, mainModelId);
                } else if (transTypeEnum == OutputTypeEnum.PARTIAL_SYNC) {
                    //如果是增量同步，无论传输类型是什么，获取新增数据时只查询模型
                    if (modelSyncParam.isAddSync) {
                        //先查询
                        mainSubLoadModelJsonParam.setTransType(OutputTypeEnum.BIZMODEL);
                        mainSubLoadModelJsonParam.setSubModelSync(false);
                        mainSubLoadModelJsonParam.setSubModelCacheHelper(mainModelCacheHelper);
                        mainSubLoadModelJsonParam.setSyncSpecialFilter(true);
                        mainSubLoadModelJsonParam.setSyncDate(syncdate);
                        JSONObject subModelJsonObjToGetAdd = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                        getMainModelAddData(subModelJsonObjToGetAdd, syncParam, syncLogParam, syncdate, modelSyncParam, OutputTypeEnum.BIZMODEL, subModelNumber, mainModelId);

                    } else {
                        mainSubLoadModelJsonParam.setTransType(transTypeEnum);
                        mainSubLoadModelJsonParam.setSubModelCacheHelper(mainModelCacheHelper);
                        mainSubLoadModelJsonParam.setSubModelSync(false);
                        mainSubLoadModelJsonParam.setSyncSpecialFilter(false);
                        mainSubLoadModelJsonParam.setSyncDate(null);
                        // A non-incremental partial sync clears the sync date, the special filter
                        // and the main model id, so the add pass is not limited to changes since
                        // the last sync.
                        mainSubLoadModelJsonParam.setMainModelId(null);
                        JSONObject subModelJsonObjFromScheme = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                        getMainModelAddData(subModelJsonObjFromScheme, syncParam, syncLogParam, syncdate, modelSyncParam, transTypeEnum, subModelNumber, mainModelId);

                    }
                }
                Map<String, Map<String, String>> syncErrorNumberMap = new LinkedHashMap<>(16);
                Map<String,Map<Long, Map<String, Set<Long>>>> relationParam = new HashMap<>(16);
                Map<Long,Set<Long>> entityByIc = new HashMap<>(16);
                //查询需要处理的关联数据
                Map<String, Set<Long>> toSyncParam = getSyncRelationDataParam(syncParam,modelSyncParam,mainModelId,relationParam,entityByIc);
                //加载同步数据json
                JSONObject toSyncJson = loadToSyncJson(toSyncParam,param,mainModelCacheHelper,transTypeEnum);
                //补全模板的无分组成员
                completionNoneMemberForTemplate(toSyncJson,mainModelCacheHelper);
                JSONObject jsonObject;
                if (toSyncJson != null) {
                    //二次处理 移除平铺关联数据中，本次不能处理的数据，如果toSyncParam中存在相应数据，需要重新加载数据
                    boolean needReLoad = false;
                    if (relationParam.size() > 0 && syncErrorNumberMap.size() > 0){
                        Map<Long, Map<String, Set<Long>>> templateRelationParam = relationParam.get(DataModelTransEnum.templateentity.getFormID());
                        Map<Long, Map<String, Set<Long>>> bizruleRelationParam = relationParam.get(DataModelTransEnum.bizruleset.getFormID());
                        Map<Long, Map<String, Set<Long>>> examineRelationParam = relationParam.get(DataModelTransEnum.examine.getFormID());
                        Set<Long> removeTemplateHasErrorRelationData = getRemoveHasErrorRelationData(templateRelationParam,syncErrorNumberMap,DataModelTransEnum.templateentity);
                        Set<Long> removeBizRuleHasErrorRelationData = getRemoveHasErrorRelationData(bizruleRelationParam,syncErrorNumberMap,DataModelTransEnum.bizruleset);
                        Set<Long> removeExamineHasErrorRelationData = getRemoveHasErrorRelationData(examineRelationParam,syncErrorNumberMap,DataModelTransEnum.examine);
                        //这里需要移除那些关联的数据，因为那些已经同步错误的
                        Set<Long> templateIds = toSyncParam.get(DataModelTransEnum.templateentity.getFormID());
                        Set<Long> bizRuleIds = toSyncParam.get(DataModelTransEnum.bizruleset.getFormID());
                        Set<Long> examineIds = toSyncParam.get(DataModelTransEnum.examine.getFormID());
                        if (CollectionUtils.isNotEmpty(removeTemplateHasErrorRelationData) && CollectionUtils.isNotEmpty(templateIds)){
                            needReLoad = true;
                            templateIds.removeIf(removeTemplateHasErrorRelationData::contains);
                        }
                        if (CollectionUtils.isNotEmpty(removeBizRuleHasErrorRelationData) && CollectionUtils.isNotEmpty(bizRuleIds)){
                            needReLoad = true;
                            bizRuleIds.removeIf(removeBizRuleHasErrorRelationData::contains);
                        }
                        if (CollectionUtils.isNotEmpty(removeExamineHasErrorRelationData) && CollectionUtils.isNotEmpty(examineIds)){
                            needReLoad = true;
                            examineIds.removeIf(removeExamineHasErrorRelationData::contains);
                        }
                    }
                    // Related template, rule-set or examine ids tied to items that already failed
                    // were removed from `toSyncParam`. The JSON is therefore rebuilt from the
                    // reduced ids, and the error map restarts empty for the new load.
                    if (needReLoad){
                        toSyncJson = loadToSyncJson(toSyncParam,param,mainModelCacheHelper,transTypeEnum);
                        syncErrorNumberMap = new HashMap<>(16);
                    }

                    // The model section is handled first, then the base data levels are checked
                    // against the main and sub-model caches, with any mismatches added to the
                    // error map.
                    jsonObject = toSyncJson.getJSONObject(DataModelTransEnum.model.getFormID());
                    //处理体系模型数据
                    handleModelSync(jsonObject, DataModelTransEnum.model.getTableName().toLowerCase(),subModelCacheHelper,newSyncDate);
                    handleBaseDataSyncLevelSlip(toSyncJson,syncErrorNumberMap,subModelCacheHelper,mainModelCacheHelper);
                }
                log.info("syncParam:" + subModelNumber + ":" + SerializationUtils.toJsonString(syncParam));
                log.info("syncErrorNumberMap:" + subModelNumber + ":" + SerializationUtils.toJsonString(syncErrorNumberMap));
                log.info("toSyncParam:" + subModelNumber + ":" + SerializationUtils.toJsonString(toSyncParam));


                //基础数据同步规则
                String transportrange = mainSubModelBaseScheme.getString("transportrange");
                //构建不同步的数据标识
                Set<String> excludeFormIds = new HashSet<>(16);

                // Transport-range codes not listed in the scheme have their entity excluded from
                // import. For example, with `transportrange` "a,b" and range codes a, b and c,
                // only c's entity is excluded. A blank value excludes nothing.
                if (StringUtils.isNotBlank(transportrange)) {
                    String[] split = transportrange.split(",");
                    //参数上没有的
                    for (MainSubTransportRangeEnum value : MainSubTransportRangeEnum.values()) {
                        if (Arrays.stream(split).noneMatch( t -> value.getCode().equals(t))){
                            MainSubModelEnum mainSubModelEnum = value.getMainSubModelEnum();
                            if (Objects.nonNull(mainSubModelEnum)) {
                                excludeFormIds.add(mainSubModelEnum.getEntity());
                            }
                        }
                    }
                }
                //开启新事务，删除并导入同步数据
                TXHandle tx = TX.requiresNew("syncSubModel");
                try {
                    // The delete runs even when there is nothing to import, so removals still
                    // apply when `toSyncJson` is null or empty.
                    deleteSubModelSync(syncParam.get(MainSubModelSyncTypeEnum.SYNC_DELETE), syncErrorNumberMap, subModelId,subModelCacheHelper);
                    if (toSyncJson != null && toSyncJson.size() > 0) {

                        downLoadJsonFile(toSyncJson, "toSyncJson", modelSyncParam.formView);
                        DataModelImportParam importParam
                                = MainSubModelTransApi.getInstance().importModel(toSyncJson, resultArr, subModelId, subModelNumber,
                                subModelName, 0L, subModelDataSourceId, "1",
                                true, newSyncDate, modelSyncParam.executeUserId, 0,"","",true,entityByIc,excludeFormIds);
                        Map<String, Map<String, Set<String>>> errorTransFormDataDesc
                                = importParam.getMainSubImportParam().getErrorTransFormDataDesc();
                        // Per-form import errors are merged into `syncErrorNumberMap` keyed by
                        // item number. Several messages for one number are joined with ";".
                        if (errorTransFormDataDesc != null && errorTransFormDataDesc.size() > 0) {
                            for (Map.Entry<String, Map<String, Set<String>>> entry : errorTransFormDataDesc.entrySet()) {
                                String formId = entry.getKey();
                                Map<String, Set<String>> map = entry.getValue();
                                Map<String, String> errorDescMap = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
                                for (Map.Entry<String, Set<String>> stringSetEntry : map.entrySet()) {
                                    errorDescMap.put(stringSetEntry.getKey(), String.join(";", stringSetEntry.getValue()));
                                }
                            }
                        }
                        // For items found as edits, the sync main-number field is updated in each
                        // form's table, filtered by the sub-model. Keys with no matching enum are
                        // skipped.
                        if (addEditParamToUpdateSubModel.size() > 0){
                            for (Map.Entry<String, Set<String>> entry : addEditParamToUpdateSubModel.entrySet()) {
                                Set<String> value = entry.getValue();
                                String key = entry.getKey();
                                DataModelTransEnum enumByFormID = DataModelTransEnum.getEnumByFormID(key);
                                if (enumByFormID != null){
                                    String tableName = enumByFormID.getTableName();
                                    String filterModelField = enumByFormID.getFilterModelField();
                                    updateSyncMainNumber(subModelId,filterModelField,tableName,enumByFormID.getFnumber(),value);
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    log.error(exception);
                    // The transaction is marked for rollback before rethrowing, so a failed import
                    // also undoes the preceding delete. The outer catch then records the failure.
                    tx.markRollback();
                    throw exception;
                } finally {
                    tx.close();
                }
                for (DataModelImportResult dataModelImportResult : resultArr) {
                    if (Objects.nonNull(dataModelImportResult)) {
                        Map<String, Map<String, List<Object>>> tipInfoMap = dataModelImportResult.getTipInfoMap();
                        // Tip messages are merged per number. New messages come first and any
                        // earlier message for the same number is appended: new ["x"] with existing
                        // "y" gives "x;y". Tables with no matching enum are skipped.
                        if (tipInfoMap.size() > 0) {
                            for (Map.Entry<String, Map<String, List<Object>>> entry : tipInfoMap.entrySet()) {
                                String tableName = entry.getKey();
                                DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableName);
                                if (enumByTableName == null) {
                                    continue;
                                }
                                String formId = enumByTableName.getFormID();
                                Map<String, String> map = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
                                Map<String, List<Object>> value = entry.getValue();
                                for (Map.Entry<String, List<Object>> stringListEntry : value.entrySet()) {
                                    String number = stringListEntry.getKey();
                                    List<Object> errorDesc = stringListEntry.getValue();
                                    String s = map.get(number);
                                    if (StringUtils.isBlank(s)) {
                                        map.put(number, String.join(";", errorDesc.toArray(new String[0])));
                                    } else {
                                        errorDesc.add(s);
                                        map.put(number, String.join(";", errorDesc.toArray(new String[0])));
                                    }
                                }
                            }
                        }
                    }
                }
                //构建同步日志
                subModelSyncLogListMap = createSubModelSyncLogList(syncLogParam, syncErrorNumberMap, excludeFormIds,mainModelId,subModelId, modelSyncParam.executeUserId,newSyncDate);


                //子体系处理，导入未执行时没有导入结果
                if (resultArr[0] != null && resultArr[0].getTipInfos().size() > 0) {
                    String errorInfo = ResManager.loadKDString("数据同步存在错误的关联数据，可能导致数据不完整。请联系管理员查看错误日志。",
                            "BgmdMainSubModelSyncService_10", "epm-eb-formplugin");

                    // Any tip info from the import adds a SYNC_EMPTY warning entry. This entry
                    // takes part in the success/error decision below only through the keys it
                    // lands under.
                    BgmdMainSubModelLog exceptionErrorInfo = createExceptionErrorInfo(errorInfo, mainModelId, subModelId, newSyncDate, modelSyncParam.executeUserId);
                    List<BgmdMainSubModelLog> bgmdMainSubModelLogs = subModelSyncLogListMap.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY.getCode(),
                            t -> new ArrayList<>(16));
                    bgmdMainSubModelLogs.add(exceptionErrorInfo);
                }
                //处理同步结果
                if (subModelSyncLogListMap.size() > 0) {
                    // Key "0" holds success logs and "1" holds error logs. If both are present,
                    // the status becomes partial success and the method throws after saving the
                    // logs. If only errors are present, it throws without updating the status.
                    // Otherwise the status is set to success with the new sync date.
                    List<BgmdMainSubModelLog> successLogs = subModelSyncLogListMap.get("0");
                    List<BgmdMainSubModelLog> errorLogs = subModelSyncLogListMap.get("1");
                    if (CollectionUtils.isNotEmpty(successLogs) && CollectionUtils.isNotEmpty(errorLogs)){
                        //部分同步成功，更新表
                        updateModelSyncStatus(MainSubModelSyncStatusEnum.SYNC_SUCCESS_PART.getCode(), subModelId, newSyncDate);
                        //保存同步日志
                        BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap,subModelId);
                        throw new KDBizException(ResManager.loadResFormat("子体系“%1”部分同步成功，请查看同步日志。", "BgmdMainSubModelSyncService_5", "epm-eb-formplugin", subModelNumber));
                    }
                    if (!CollectionUtils.isEmpty(errorLogs)) {
                        //保存同步日志
                        BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap,subModelId);
                        throw new KDBizException(ResManager.loadResFormat("子体系“%1”同步失败，请查看同步日志。", "BgmdMainSubModelSyncService_6", "epm-eb-formplugin", subModelNumber));
                    }
                    //保存同步日志
                    BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap,subModelId);
                    //同步成功，更新表
                    updateModelSyncStatus(MainSubModelSyncStatusEnum.SYNC_SUCCESS.getCode(), subModelId, newSyncDate);
                } else {
                    //没有需要同步的数据
                    updateModelSyncStatus(syncstatus, subModelId, syncdate);
                }
            } catch (Exception exception) {
                log.error("sycmodel excption:");
                log.error(exception);
                //其他原因
                String exceptionInfo = ResManager.loadKDString("其他原因", "BgmdMainSubModelSyncService_8", "epm-eb-formplugin");
                // A KDBizException is rethrown unchanged, so the lock-busy error and the
                // partial-success and failure errors thrown above reach the caller without being
                // replaced. It also means the sync status is not overwritten with SYNC_FAILED in
                // those cases.
                if (exception instanceof KDBizException){
                    throw exception;
                }
                // The trace id is appended so the log entry can be matched with the server log for
                // the unexpected exception.
                exceptionInfo += "traceId:[" + RequestContext.get().getTraceId() + "]";
                BgmdMainSubModelLog exceptionLog = createExceptionErrorInfo(exceptionInfo, mainModelId, subModelId, newSyncDate, modelSyncParam.executeUserId);
                // The log map may still be null if the failure came before logs were built, so a
                // fresh map is created.
                if (subModelSyncLogListMap == null) {
                    subModelSyncLogListMap = new HashMap<>(16);
                }
                List<BgmdMainSubModelLog> bgmdMainSubModelLogs = subModelSyncLogListMap.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY.getCode(),
                        t -> new ArrayList<>(16));
                bgmdMainSubModelLogs.add(exceptionLog);
                //保存同步日志
                BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap,subModelId);
                //同步发生异常
                updateModelSyncStatus(MainSubModelSyncStatusEnum.SYNC_FAILED.getCode(), subModelId, null);
                throw new KDBizException(ResManager.loadResFormat("子体系“%1”同步发生异常，请查看同步日志。", "BgmdMainSubModelSyncService_7", "epm-eb-formplugin", subModelNumber));
            } finally {
                //释放锁
                if (b) {
                    dLock.unlock();
                }
                // The template cache is cleared on every exit path, whether the sync succeeded or
                // failed.
                TemplateCache.remove();
            }
        } finally {
            // Closing is separate from unlocking and always runs, even when the lock was never
            // acquired.
            if (dLock != null) {
                dLock.close();
            }
        }
    }

}

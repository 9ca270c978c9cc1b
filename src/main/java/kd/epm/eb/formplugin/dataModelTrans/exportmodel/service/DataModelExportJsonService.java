/*
 * Exports a data model's configuration tables to JSON by querying the database directly, with one
 * entry for each main form id of the export type. For each form, dimDataToJson creates an empty
 * entity to learn its table alias and properties. It then queries the model's rows through a cache
 * and walks the properties to pull in multilingual, multi-select base data, entry, sub-entry and
 * secondary tables. In re-dimension mode the same walk records the ids it finds into baseDataMap
 * instead of building JSON, and follows base data references recursively. Both modes can run one
 * pool task per form, joined by a latch, so the shared maps are concurrent in that case.
 */
package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFieldExport;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubExportJsonService;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelMetaDataFields;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模型输出转json
 *
 **/
public class DataModelExportJsonService {

    // 当前输出参数
    protected DataModelExportParam dmParam;
    // 重维表的过滤值
    protected Map<String, Set<Long>> baseDataMap;

    // 日志
    private static Log log = LogFactory.getLog(DataModelExportJsonService.class);

    // 多线程输出时已查询数据的缓存
    private ConcurrentHashMap<String/*表名*/, Map<String, JSONArray>/* 查询条件对应的json数据 */> cacheAlreadyQueryDatas;

    /**
     * 返回模型JSON对象
     *
     * @param dmParam
     * @return
     */
    public JSONObject getModelJson(DataModelExportParam dmParam) {
        // Normal export: passes false for the re-dimension flag, so rows are written to JSON
        // rather than only collected as ids.
        return getJsonObject(dmParam, Boolean.FALSE);
    }

    /**
     * Only the threaded paths call this. It creates each map only when it is null, so ids and
     * cached query results from earlier calls on the same instance are kept.
     */
    private void iniGlobalParams() {
        if (baseDataMap == null) {
            baseDataMap = new ConcurrentHashMap<>(16);
        }
        if (cacheAlreadyQueryDatas == null) {
            cacheAlreadyQueryDatas = new ConcurrentHashMap<>(16);
        }
    }

    /**
     * 根据参数对象获取JSON对象
     *
     * @param dmParam
     * @return
     */
    public JSONObject getJsonObject(DataModelExportParam dmParam, Boolean isRedim) {
        // Every query helper reads dmParam from the field, so it has to be set before the export
        // starts.
        this.dmParam = dmParam;
        JSONObject jsonData = doExportJson(isRedim);
        return jsonData;
    }

    /**
     * 重维过滤，返回本体信息
     *
     * @param dmParam
     * @return
     */
    private Map<String, Set<Long>> reDimFilterNoThread(DataModelExportParam dmParam) {
        this.dmParam = dmParam;
        List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(dmParam.getExportType().getCode());
        Map<String, Set<Long>> filterMap = dmParam.getFilterMaps();
        // A new plain map replaces any earlier one on each call, so this path returns only the ids
        // found in this call. No concurrency is involved here.
        baseDataMap = new HashMap<>(16);
        for (String formid : dimFromId) {
            // When no filters exist, every form is skipped and the returned map is empty.
            if (filterMap == null || filterMap.size() == 0) {
                continue;
            }
            String fieldName = DataModelTransEnum.getModelFilterNameByFormId(formid);
            // The JSON result is ignored; the call is made for its side effect of filling
            // baseDataMap, including forms reached recursively through base data references.
            dimDataToJson(formid, fieldName, filterMap.get(formid), true);
        }
        return baseDataMap;
    }

    /**
     * 重维过滤，返回本体信息
     *
     * @param dmParam
     * @return
     */
    public Map<String, Set<Long>> reDimFilter(DataModelExportParam dmParam) {
        // Both branches return baseDataMap. The threaded one keeps ids gathered by earlier calls
        // on this instance, while the other starts from an empty map.
        if (dmParam.isUseMultiThread()) {
            return reDimFilterThread(dmParam);
        } else {
            return reDimFilterNoThread(dmParam);
        }
    }

    /**
     * 重维过滤，返回本体信息
     *
     * @param dmParam
     * @return
     */
    private Map<String, Set<Long>> reDimFilterThread(DataModelExportParam dmParam) {
        this.dmParam = dmParam;
        // Unlike the single-threaded path, the existing baseDataMap is kept, so ids gathered by
        // earlier calls on this instance stay in the result.
        iniGlobalParams();
        Map<String, Set<Long>> filterMap = dmParam.getFilterMaps();
        List<String> dimFromIds = DataModelTransEnum.getAllMainTableFormID(dmParam.getExportType().getCode());
        // One count per form. Each task counts down in finally, so await returns even when a task
        // fails; failures are logged and the first one is rethrown after await.
        CountDownLatch latch = new CountDownLatch(dimFromIds.size());
        Map<String, Exception> errors = new ConcurrentHashMap<>(16);
        for (String formid : dimFromIds) {
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    // The empty-filter check sits inside the task so that the finally block still
                    // counts the latch down for this form.
                    if (filterMap == null || filterMap.size() == 0) {
                        return "";
                    }
                    String fieldName = DataModelTransEnum.getModelFilterNameByFormId(formid);
                    dimDataToJson(formid, fieldName, filterMap.get(formid), true);
                } catch (Exception e1) {
                    log.error(String.format("export_Form_reDimFilter[%s]_error!", formid), e1);
                    errors.put(formid, e1);
                } finally {
                    latch.countDown();
                }
                return "";
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("export_Form_reDimFilter_interrupted!", e);
            // Only the waiting thread is interrupted; submitted tasks may still be running when
            // this exception leaves.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        // Runs only after every task has counted down, so each failure is already in the map
        // before the choice is made.
        throwTaskError(errors);
        return baseDataMap;
    }

    /**
     * 根据模型转换为JSON对象
     *
     * @return
     */
    protected JSONObject doExportJson(Boolean isRedim) {
        // 如果使用多线程，逻辑分支
        if (dmParam.isUseMultiThread()) {
            return doExportJsonThread(isRedim);
        } else {
            return doExportJsonNoThread(isRedim);
        }
    }

    /**
     * 循环所有主表获取数据
     *
     * @return
     */
    private JSONObject doExportJsonNoThread(Boolean isRedim) {
        // Forms are visited in the order the enum returns them, and the LinkedHashMap below keeps
        // that order in the output.
        List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(dmParam.getExportType().getCode());
        if (baseDataMap == null) {
            baseDataMap = new HashMap<>(16);
        }
        // 前台json参数,留出预留参数个数，一般来说够用，不够扩展
        JSONObject out_jsonData = new JSONObject(new LinkedHashMap<>(
                3 * DataModelConstant.ARRAYDEFAULTSIZE));
        for (String formid : dimFromId) {
            boolean partialFilter = dmParam.getExportType().isPartial();
            // 部分返回的情况，，过滤维
            if ((partialFilter && (dmParam.getFilterMaps() == null || dmParam.getFilterMaps().size() == 0)) && !isNeedAllTransForm(formid)) {
                continue;
            }
            // 非主子模型移植时不输出主子模型底座相关数据
            if (dmParam.getExportType() != OutputTypeEnum.MAINSUB_TRANSPORT && DataModelTransEnum.mainsubmodelbase.getFormID().equalsIgnoreCase(formid)) {
                continue;
            }
            String fieldName = DataModelTransEnum.getModelFilterNameByFormId(formid);
            // A full (non-partial) export passes a null filter, so the form's rows are limited
            // only by the model id.
            JSONObject strJson = dimDataToJson(formid, fieldName,
                    partialFilter ? (dmParam.getFilterMaps().get(formid)) : null, isRedim);
            // A form that yields nothing is still put under its id, with a null value.
            out_jsonData.put(formid, strJson);
        }
        return out_jsonData;
    }

    /**
     * 循环所有主表获取数据，改造为多线程
     *
     * @return
     */
    private JSONObject doExportJsonThread(Boolean isRedim) {
        iniGlobalParams();
        JSONObject returns =
                new JSONObject(new LinkedHashMap<>(3 * DataModelConstant.ARRAYDEFAULTSIZE));
        List<String> dimFromIds = DataModelTransEnum.getAllMainTableFormID(dmParam.getExportType().getCode());
        // Tasks write to this map concurrently. ConcurrentHashMap rejects null values, which is
        // why skipped forms are checked before the put.
        ConcurrentHashMap<String, JSONObject> tempJson = new ConcurrentHashMap<>(3 * dimFromIds.size());
        CountDownLatch latch = new CountDownLatch(dimFromIds.size());
        Map<String, Exception> errors = new ConcurrentHashMap<>(16);
        for (String formid : dimFromIds) {
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    JSONObject jsonSingleForm = doExportJsonSingleForm(isRedim, formid);
                    // doExportJsonSingleForm returns null for skipped or empty forms, and
                    // ConcurrentHashMap would throw on a null value.
                    if (jsonSingleForm != null) {
                        tempJson.put(formid, jsonSingleForm);
                    }
                } catch (Exception e1) {
                    log.error(String.format("export_Form_doExportJson[%s]_error!", formid), e1);
                    // The error is recorded and rethrown to the caller after await; the latch is
                    // still released.
                    errors.put(formid, e1);
                    // The future from submit is not kept, so this rethrow never reaches the
                    // method; the errors map is what carries the failure back.
                    throw e1;
                } finally {
                    latch.countDown();
                }
                return "";
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("export_Form_doExportJson_interrupted!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        throwTaskError(errors);
        // Entries are copied in ConcurrentHashMap iteration order, so the output keys need not
        // follow the form list order. Removing while iterating is allowed by that map's weakly
        // consistent iterator.
        for (Map.Entry<String, JSONObject> entry : tempJson.entrySet()) {
            returns.put(entry.getKey(), entry.getValue());
            tempJson.remove(entry.getKey());
        }
        return returns;
    }

    /**
     * Applies the same skip rules as the single-threaded loop, but returns null so the threaded
     * caller can leave the form out of the result.
     */
    protected JSONObject doExportJsonSingleForm(Boolean isRedim, String formid) {
        // 部分过滤
        boolean partialFilter = dmParam.getExportType().isPartial();
        // 部分返回的情况，，过滤维
        if ((partialFilter && (dmParam.getFilterMaps() == null || dmParam.getFilterMaps().size() == 0))
                && !isNeedAllTransForm(formid)) {
            return null;
        }
        // 非主子模型移植时不输出主子模型底座相关数据
        if (dmParam.getExportType() != OutputTypeEnum.MAINSUB_TRANSPORT
                && DataModelTransEnum.mainsubmodelbase.getFormID().equalsIgnoreCase(formid)) {
            return null;
        }
        String fieldName = DataModelTransEnum.getModelFilterNameByFormId(formid);
        return dimDataToJson(formid, fieldName,
                partialFilter ? (dmParam.getFilterMaps().get(formid)) : null, isRedim);
    }

    /**
     * Extension hook. The base class returns false, so forms without filter values are skipped in
     * partial and re-dimension runs unless a subclass overrides it.
     */
    protected boolean isNeedAllTransForm(String formid) {
        return false;
    }

    /**
     * 获取JSON数据里的过滤条件
     *
     * @return
     */
    protected Set<Long> getFilterSetByJson(String fieldName, JSONArray jsonArr) {
        // Reads one column from every data row. For [{fathertable:..}, {FID:"101"}, {FID:"102"}]
        // and FID the result is {101, 102}, with the string values parsed by getLong. A row that
        // lacks the field adds null.
        Set<Long> ids = new HashSet<>(16);
        jsonArr.stream().forEach(obj -> {
            JSONObject js = (JSONObject) obj;
            // 跳过父表信息
            if (!js.containsKey("fathertable")) {
                Long value = js.getLong(fieldName);
                ids.add(value);
            }
        });
        return ids;
    }

    /**
     * The cache key joins the field name with the filter ids. For example, field fmodelid with ids
     * 3 and 5 gives fmodelid_3-5, or just fmodelid when there is no filter, so different filters
     * on the same table are cached separately.
     */
    private JSONArray doCache(String formid, String fieldName, String tableName,
                              Set<Long> filterSet, boolean isRedim) {
        // 按表名和过滤条件缓存查询结果，多线程时使用实例缓存，否则使用全局缓存
        String fieldCacheKey = filterSet != null ? String.join("_", fieldName,
                String.join("-", IDUtils.toStringCollection(filterSet))) : fieldName;
        JSONArray jsonArr = null;
        // With multiple threads, results are cached on this instance per table. The inner HashMap
        // is concurrent, so two threads on the same table may both run the query and the last put
        // wins.
        if (dmParam.isUseMultiThread()) {
            // computeIfAbsent creates the per-table map atomically, so concurrent tasks on one
            // table share a single inner map.
            Map<String, JSONArray> cacheKeyJson = cacheAlreadyQueryDatas.computeIfAbsent(tableName,
                    k -> new ConcurrentHashMap<>(16));
            jsonArr = cacheKeyJson.get(fieldCacheKey);
            if (jsonArr == null) {
                // The main table acts as its own father table, and the model id is the only value
                // in filterParams. getWhereCondition uses that value for the model filter.
                jsonArr = getJsonByTable(formid, tableName, fieldName, tableName, fieldName,
                        Collections.singleton(dmParam.getModelid()), filterSet, isRedim);
                cacheKeyJson.put(fieldCacheKey, jsonArr);
            }
        } else {
            // Single-threaded runs use the thread's DataModelGlobalVar cache instead, so results
            // persist across the calls of one export.
            jsonArr = DataModelGlobalVar.getJsonArray(tableName, fieldCacheKey);
            if (jsonArr == null) {
                jsonArr = getJsonByTable(formid, tableName, fieldName, tableName, fieldName,
                        Collections.singleton(dmParam.getModelid()), filterSet, isRedim);
                DataModelGlobalVar.setJsonArray(tableName, fieldCacheKey, jsonArr);
            }
        }
        return jsonArr;
    }

    /**
     * 单表转换，并且只过滤模型的
     *
     * @param formid
     * @return
     */
    protected JSONObject dimDataToJson(String formid, String fieldName,
                                       Set<Long> filterSet, boolean isRedim) {
        // A null form id becomes empty. BusinessDataServiceHelper then fails below and reports it
        // as a missing form.
        formid = formid == null ? "" : formid;

        boolean filterIsEmpty = (filterSet == null || filterSet.size() == 0);

        // 重维时无过滤值的维不处理
        boolean isReturn = (isRedim && filterIsEmpty && !isNeedAllTransForm(formid));

        // In a re-dimension run, a form with no filter ids contributes nothing unless the hook
        // forces it.
        if (isReturn) {
            return null;
        }

        boolean partial = dmParam.getExportType().isPartial();
        // 部分返回的情况，无过滤值的维不输出
        if (partial && filterIsEmpty && !isNeedAllTransForm(formid)) {
            return null;
        }
        log.info("export_Form:" + formid);
        DynamicObject dynamicObject = null;
        try {
            // The new object is used only for its entity type metadata: the table alias and the
            // property list. Any failure is reported as a missing form.
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(formid);
        } catch (Exception e) {
            throw new KDBizException(formid + " does not exist.");
        }

        String tableName = dynamicObject.getDataEntityType().getAlias();
        // Forms without a table alias are skipped, and a re-dimension run handles only main
        // tables; for other tables it returns null.
        if (null == tableName || (isRedim && !DataModelUtil.isMainTable(tableName))) {
            return null;
        }
        log.info(StringUtils.join(new String[]{"export_Form_beginQeryData:", formid, "_", tableName}));

        // 查询数据，带缓存
        JSONArray jsonArr = doCache(formid, fieldName, tableName, filterSet, isRedim);

        // No rows means no JSON for this form, and no secondary table queries either.
        if (jsonArr.size() <= 0) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(new LinkedHashMap<>(DataModelConstant.ARRAYDEFAULTSIZE));

        // 获取当前表的主键字段
        String FID = DataModelTransEnum.getFIDName(tableName);

        Set<Long> valueSet = null;
        // 获取当前的表数据
        valueSet = LoopFormFields(jsonObject, dynamicObject, jsonArr, FID, formid, tableName,
                isRedim);
        // 查询从表数据
        if (valueSet != null && !valueSet.isEmpty()) {
            // Secondary tables are queried only when at least one primary key was found.
            putSecondTableRecord(tableName, valueSet, jsonObject, isRedim);
        }
        // 结束当前的表数据循环
        log.info("export_Form:end" + formid);
        return jsonObject;
    }

    /**
     * 循环form的字段
     *
     * @param jsonObject_out
     * @param dynamicObject
     * @param jsonArr
     * @param fieldName
     */
    protected Set<Long> LoopFormFields(JSONObject jsonObject_out,
                                       DynamicObject dynamicObject, JSONArray jsonArr, String fieldName, String formid,
                                       String tableName, Boolean isRedim) {
        // Ids are read from the column named by fieldName, which callers pass as the table's
        // primary key column. The fathertable header row is skipped.
        Set<Long> valueSet = getFilterSetByJson(fieldName, jsonArr);
        // 重维不记录数据，直接重维，节约内存与存取性能
        if (isRedim) {
            // Multi-threaded runs share baseDataMap. Merging uses addAll on a synchronized set
            // created atomically per form.
            putBaseDataMap(formid, valueSet);
        } else {
            // Rows go under the lowercased table name. Secondary tables later write into this same
            // object under their own table names.
            jsonObject_out.put(tableName.toLowerCase(), jsonArr);
        }

        // 循环字段信息
        DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObject.getDataEntityType()
                .getProperties();
        // Each property can trigger a child table query. In re-dimension mode, only entry and base
        // data properties do work here.
        for (IDataEntityProperty iDataEntityProperty : dataEntityPropertyCollection) {

            // 特定移植字段跳过
            if (isNoNeedQuery(tableName, iDataEntityProperty.getName())) {
                // Extension hook: a subclass can exclude specific fields of a table; the base
                // class excludes none.
                continue;
            }
            // 加载多语言单据体，并放到JSON，重维的无需处理
            if (!isRedim && iDataEntityProperty instanceof DynamicLocaleProperty) {
                putMultiLangeField(formid, tableName, iDataEntityProperty, valueSet, jsonObject_out, isRedim);
            }
            // Multi-select base data either exports its link table rows (normal export) or follows
            // the referenced ids (re-dimension), never both.
            if (iDataEntityProperty instanceof MulBasedataProp) {
                if (!isRedim) {
                    putMultiBaseField(formid, tableName, iDataEntityProperty, valueSet, jsonObject_out, isRedim);
                }
                // 处理重维维度
                if (isRedim) {
                    doRedimFilter(iDataEntityProperty, jsonArr, true);
                }
            }
            if (iDataEntityProperty instanceof EntryProp) {
                // Entries are walked in both modes, because in re-dimension mode their base data
                // columns still have to be followed.
                putSubEntryField(formid, tableName, iDataEntityProperty, valueSet, jsonObject_out, isRedim);
            }
            // 处理重维维度
            if (isRedim && (iDataEntityProperty instanceof BasedataProp)) {
                // MulBasedataProp is checked earlier and also handled in the re-dimension branch
                // there; this call covers single-select base data with isMultBaseField false.
                doRedimFilter(iDataEntityProperty, jsonArr, false);
            }

        }
        // 返回主数据列表
        return valueSet;
    }

    /**
     * 处理重维维度
     *
     * @param iDataEntityProperty
     * @param jsonArr
     */
    private void doRedimFilter(IDataEntityProperty iDataEntityProperty,
                               JSONArray jsonArr, Boolean isMultBaseField) {
        // The map supplies tablename, fielddbname and fieldtype for the property; an empty map
        // means the property has nothing to follow.
        Map<String, String> fieldInfoMap = DataModelMetaDataFields.getInstance()
                .getFieldInfoMap(iDataEntityProperty, isMultBaseField);

        if (fieldInfoMap == null || fieldInfoMap.size() == 0) {
            return;
        }
        // 关联表的主键字段
        String filterFieldName = DataModelTransEnum.getFIDName(fieldInfoMap.get("tablename"));

        // 过滤字段：多选基础资料取关联表主键字段，单选基础资料取字段的数据库名
        String contactFieldName = isMultBaseField ? filterFieldName : fieldInfoMap.get("fielddbname");
        // For single select, ids come from the property's own column in the rows, for example the
        // FCURRENCY-style column values. For multi select, ids come from the referenced table's
        // key column.
        Set<Long> valueSet = getFilterSetByJson(contactFieldName, jsonArr);
        if (CollectionUtils.isEmpty(valueSet)) {
            return;
        } else if (valueSet.size() == 1) {
            Long next = valueSet.iterator().next();
            if (next == null || "0".equals(next.toString())) {
                return;
            }
        }
        if (isMultBaseField) {
            SqlBuilder sqlWhere = new SqlBuilder();
            // For multi select, fielddbname is used as the link table name. The query maps the row
            // keys to the FBASEDATAID values they reference.
            sqlWhere.append(" select FBASEDATAID from ").append(fieldInfoMap.get("fielddbname")).append(" where ").appendIn(
                    filterFieldName, IDUtils.toLongs(valueSet).toArray());
            // The set is cleared and then refilled with the referenced base data ids, which
            // replace the row keys.
            valueSet.clear();
            DataSet result = DB.queryDataSet(DMMainSubExportJsonService.class.getName(), BgFormConstant.DBROUTE, sqlWhere);
            try {
                if (result.hasNext()) {
                    while (result.hasNext()) {
                        Row rowData = result.next();
                        valueSet.add(rowData.getLong("FBASEDATAID"));
                    }
                }
            } finally {
                result.close();
            }
        }

        // Recursion: fieldtype serves as the referenced form id. That form's ids are added to
        // baseDataMap and its own references are followed in turn.
        dimDataToJson(fieldInfoMap.get("fieldtype"), filterFieldName, valueSet, true);
    }

    /**
     * computeIfAbsent creates one synchronized set per form atomically, so concurrent tasks merge
     * into the same set without replacing it.
     */
    private void putBaseDataMap(String formId, Set<Long> value) {
        Set<Long> entrySet = baseDataMap.computeIfAbsent(formId,
                k -> Collections.synchronizedSet(new HashSet<>(16)));
        entrySet.addAll(value);
    }

    /**
     * When several forms failed, the one thrown is simply the first in the map's iteration order.
     * A business exception is rethrown as is; any other is wrapped.
     */
    private static void throwTaskError(Map<String, Exception> errors) {
        if (errors.isEmpty()) {
            return;
        }
        Exception e = errors.values().iterator().next();
        if (e instanceof KDBizException) {
            throw (KDBizException) e;
        }
        throw new KDBizException(e, new ErrorCode("", e.getMessage()));
    }

    /**
     * 查询从表数据
     */
    protected void putSecondTableRecord(String tableName, Set<Long> ids,
                                        JSONObject out_jsonObject, boolean isRedim) {
        // No configured secondary tables means there is nothing to add.
        Set<String> _secendTableSet = DataModelTransEnum.getSecendTableByMainTable(tableName);
        if (_secendTableSet == null || _secendTableSet.size() == 0) {
            return;
        }
        for (String secondTable : _secendTableSet) {
            String ralationField = DataModelTransEnum.getRelationFieldByTableName(secondTable);
            String formid = DataModelTransEnum.getFormIDByTableName(secondTable);
            log.info(StringUtils.join(new String[]{"export_Form_SecondTable:", formid, "_", secondTable}));
            if (isRedim) {
                // In re-dimension mode, the secondary form is processed like a main form, filtered
                // by the main table ids through its relation field.
                dimDataToJson(formid, ralationField, ids, true);
            } else {
                // Rows whose relation field holds one of the main table ids are fetched, with the
                // main table and FID recorded as their father.
                JSONArray jsonArrmulti = getJsonByTable(formid, tableName, "FID", secondTable, ralationField, ids, null,
                        isRedim);
                if (jsonArrmulti.size() > 0) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formid);
                    // Writes into the caller's JSON object, so the secondary table's rows and
                    // children sit next to the main table's.
                    LoopFormFields(out_jsonObject, dynamicObject, jsonArrmulti, "FID", formid, secondTable, isRedim);
                }

            }
            log.info(StringUtils.join(new String[]{"export_Form_SecondTable_end:", formid, "_", secondTable}));
        }
    }

    /**
     * 数据库的单据体放到返回的JSON对象
     *
     * @param formid
     * @param fatherTableName
     * @param tableLias
     * @param ids
     * @param jsonObject
     */
    private void putJsonObject(String formid, String fatherTableName, String tableLias,
                               Set<Long> ids, JSONObject jsonObject, boolean isRedim) {
        // The child table is joined on FID to the parent's ids. Its rows, including the header
        // row, go under the lowercased child table name.
        JSONArray jsonArrmulti = getJsonByTable(formid, fatherTableName, "FID", tableLias, "FID", ids, null, isRedim);
        jsonObject.put(tableLias.toLowerCase(), jsonArrmulti);
    }

    /**
     * 添加主表的多语言单据体数据
     *
     * @param formid
     * @param fatherTableName
     * @param iDataEntityProperty
     * @param ids
     * @param jsonObject
     */
    private void putMultiLangeField(String formid, String fatherTableName,
                                    IDataEntityProperty iDataEntityProperty, Set<Long> ids, JSONObject jsonObject, boolean isRedim) {
        // A locale property stores its translations in a separate table, and the item type's alias
        // names it.
        String multialias = ((DynamicLocaleProperty) iDataEntityProperty).getItemType().getAlias();
        putJsonObject(formid, fatherTableName, multialias, ids, jsonObject, isRedim);
    }

    /**
     * 添加主表的多基础属性单据体数据
     *
     * @param formid
     * @param fatherTableName
     * @param iDataEntityProperty
     * @param ids
     * @param jsonObject
     */
    private void putMultiBaseField(String formid, String fatherTableName,
                                   IDataEntityProperty iDataEntityProperty, Set<Long> ids, JSONObject jsonObject, boolean isRedim) {
        // 基础资料多选表这里
        String multialias = ((MulBasedataProp) iDataEntityProperty).getItemType().getAlias();
        // Without a link table alias there is nothing to query.
        if (multialias != null) {
            putJsonObject(formid, fatherTableName, multialias, ids, jsonObject, isRedim);
        }
    }


    /**
     * 获取子单据体信息至JSON对象
     *
     * @param formid
     * @param fatherTableName
     * @param iDataEntityProperty
     * @param ids
     * @param jsonObject
     */
    private void putSubEntryField(String formid, String fatherTableName,
                                  IDataEntityProperty iDataEntityProperty, Set<Long> ids,
                                  JSONObject jsonObject, Boolean isRedim) {

        // An entry without a table alias has no rows to export.
        String alias = ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType().getAlias();
        if (StringUtils.isEmpty(alias)) {
            return;
        }
        // The set stays empty, and fentryIdName stays null, when the entry table has neither
        // FENTRYID nor FENTITYID.
        Set<Long> fentryids = new HashSet<>(ids.size());
        JSONArray jsonArrentry = getJsonByTable(formid, fatherTableName, "FID", alias, "FID", ids, null,
                isRedim);
        if (jsonArrentry.size() <= 0) {
            return;
        }
        String fentryIdName = null;
        List<String> columnNames = DB.getColumnNames(BgFormConstant.DBROUTE, alias);
        if (columnNames.contains("FENTRYID") || columnNames.contains("fentryid")) {
            fentryIdName = "FENTRYID";
            fentryids = getFilterSetByJson("FENTRYID", jsonArrentry);
        }

        // Checked after FENTRYID, so when a table has both columns FENTITYID wins as the key for
        // child queries.
        if (columnNames.contains("FENTITYID") || columnNames.contains("fentityid")) {
            fentryIdName = "FENTITYID";
            fentryids = getFilterSetByJson("FENTITYID", jsonArrentry);
        }

        // Re-dimension mode skips storing the entry rows but still walks the entry properties
        // below for base data.
        if (!isRedim) {// 重维不存储数据
            jsonObject.put(alias.toLowerCase(), jsonArrentry);
        }

        DataEntityPropertyCollection entryCollection = ((EntryProp) iDataEntityProperty).getItemType().getProperties();

        for (IDataEntityProperty entry : entryCollection) {
            // 单据体多语言字段
            if (!isRedim && entry instanceof DynamicLocaleProperty) {
                String entitymultialias = ((DynamicLocaleProperty) entry).getItemType().getAlias();
                if (StringUtils.isNotEmpty(entitymultialias)) {
                    // Translation rows are joined to the entry ids through the key column chosen
                    // above, and the entry table is recorded as their father.
                    JSONArray jsonArrentrymulti = getJsonByTable(formid, alias.toLowerCase(), fentryIdName, entitymultialias,
                            fentryIdName, fentryids, null, isRedim);
                    jsonObject.put(entitymultialias.toLowerCase(), jsonArrentrymulti);
                }
            }
            if (entry instanceof SubEntryProp) {
                Set<Long> fdetailids = new HashSet(fentryids.size());
                String subentryAlias = ((SubEntryProp) entry).getItemType().getAlias();
                // Sub-entry rows are fetched by FENTRYID against the entry ids.
                JSONArray jsonArrentrySub = getJsonByTable(formid, alias.toLowerCase(), fentryIdName, subentryAlias,
                        "FENTRYID", fentryids, null, isRedim);
                // 收集二级单据体ID
                jsonArrentrySub.stream().forEach(obj -> {
                    JSONObject js = (JSONObject) obj;
                    // The FDETAILID values collected here key the sub-entry's translation tables
                    // below.
                    Long value = js.getLong("FDETAILID");
                    fdetailids.add(value);
                });
                // Unlike most other keys, this one uses the alias as returned, without
                // lowercasing.
                jsonObject.put(subentryAlias, jsonArrentrySub);
                // 多语言字段
                DataEntityPropertyCollection subCols = ((SubEntryProp) entry).getItemType().getProperties();
                for (IDataEntityProperty col : subCols) {
                    if (!isRedim && col instanceof DynamicLocaleProperty) {
                        String submultialias = ((DynamicLocaleProperty) col).getItemType().getAlias();
                        // Sub-entry translations are matched on FDETAILID against the ids
                        // collected above.
                        JSONArray jsonArrentrySubmulti = getJsonByTable(formid, alias.toLowerCase(), fentryIdName,
                                submultialias, "FDETAILID", fdetailids, null, isRedim);
                        jsonObject.put(submultialias.toLowerCase(), jsonArrentrySubmulti);
                    }
                    // 二级单据体下的基础属性信息
                    if (isRedim && (col instanceof BasedataProp)) {
                        // Re-dimension mode follows base data referenced from sub-entry rows.
                        doRedimFilter(col, jsonArrentrySub, false);
                    }
                }
            }

            // 普通单据体部分
            // 维度关系的多选基础资料
            if (entry instanceof MulBasedataProp && DataModelTransEnum.epm_dimensionrelation.getFormID().equals(formid)) {
                // 基础资料多选表这里
                String entitymultialias = ((MulBasedataProp) entry).getItemType().getAlias();
                // Only for the dimension relation form: multi-select link rows of its entries are
                // exported, keyed by the entry key column.
                if (StringUtils.isNotEmpty(entitymultialias)) {
                    JSONArray jsonArrentrymulti = getJsonByTable(formid, alias.toLowerCase(), fentryIdName, entitymultialias,
                            fentryIdName, fentryids, null, isRedim);
                    jsonObject.put(entitymultialias.toLowerCase(), jsonArrentrymulti);
                }
            }
            // Re-dimension mode follows single-select base data referenced from entry rows.
            if (isRedim && entry instanceof BasedataProp) {
                doRedimFilter(entry, jsonArrentry, false);
            }

        }
    }

    /**
     * 添加当前的json父表信息
     *
     * @param array
     * @param fatherTableName
     * @param fatherRelationField
     */
    private void putJsonHead(JSONArray array, String fatherTableName, String fatherRelationField) {
        // The header row is always the first element of every result array, and readers recognise
        // it by its fathertable key. For example, {fathertable:"t_main",
        // fatherrelationfield:"FID"}.
        JSONObject jsonObjHead = new JSONObject(new LinkedHashMap<>(3));
        jsonObjHead.put("fathertable", fatherTableName.toLowerCase());
        jsonObjHead.put("fatherrelationfield", fatherRelationField.toUpperCase());
        array.add(jsonObjHead);
    }

    /**
     * 将查询结果转为JSONArray对象，字段名大写
     *
     * @return
     */
    private JSONArray resultSetToJsonArry(String fatherTableName, String fatherRelationField,
                                          String table, DataSet result) {
        // The header is added before any row, so even a result with every row skipped holds one
        // element.
        JSONArray array = new JSONArray();
        putJsonHead(array, fatherTableName, fatherRelationField);
        while (result.hasNext()) {
            JSONObject jsonObj = new JSONObject(new LinkedHashMap<>(16));
            Row rowData = result.next();
            RowMeta row = result.getRowMeta();
            // 校验特殊字段数据
            String checkInfo = DMSpecialFieldExport.getInstance().checkDataIsValid(table, rowData);
            if (!StringUtils.isEmpty(checkInfo)) {
                throw new KDBizException(checkInfo);
            }

            // Rows that DMSpecialFieldExport marks for skipping are left out and do not count
            // against the column check.
            if (DMSpecialFieldExport.getInstance().isSkipLine(table, rowData, dmParam)) {
                continue;
            }
            // 列数与行数据个数一致时输出
            int columnCount = row.getFieldCount();
            int rowDataCount = rowData.size();
            // A row whose value count differs from the column count is dropped.
            if (columnCount == rowDataCount) {
                for (int i = 0; i < columnCount; i++) {
                    String field = row.getFieldName(i).toUpperCase();
                    // Every value is stored as a string under its uppercased column name, and a
                    // null becomes "". Readers such as getFilterSetByJson parse the numbers back.
                    String value = rowData.getString(i);
                    if (value == null) {
                        value = "";
                    }
                    jsonObj.put(field, value);
                }
                array.add(jsonObj);
            }
        }
        return array;
    }


    /**
     * 获取单表SQL执行数据
     * <p>
     * select * from XXX where fFISPeriodID in (ids.....) </br>
     * </p>
     *
     * @param formId          :
     * @param fatherTableName : *来源父表
     * @param fatherRelationField :*关联父表字段名
     * @param table           :*表名
     * @param whereField      : 字段名
     * @param filterParams    : 参数ids,(条件集合)
     * @return
     */
    protected JSONArray getJsonByTable(String formId, String fatherTableName,
                                       String fatherRelationField, String table, String whereField, Set<Long> filterParams,
                                       Set<Long> filterSet, boolean isRedim) {

        // SQL查询参数分包规则
        List<Set<Long>> filterParamsList = new ArrayList<>(16);
        // Splits the values into chunks of 200000 for separate queries. For example, 450000 ids
        // give chunks of 200000, 200000 and 50000. With no values, one empty chunk is still
        // queried.
        int index = 0;
        int partSize = 200000;
        Set<Long> filterParamsTemp = new HashSet<>(16);
        filterParamsList.add(filterParamsTemp);
        for (Long filterParam : filterParams) {
            if (index < partSize) {
                filterParamsTemp.add(filterParam);
            } else {
                index = 0;
                filterParamsTemp = new HashSet<>(16);
                filterParamsTemp.add(filterParam);
                filterParamsList.add(filterParamsTemp);
            }
            index++;
        }

        JSONArray jsonArr = new JSONArray();
        // The select list names the table's columns explicitly, uppercased and comma-joined, for
        // example "FID,FNUMBER,FMODELID".
        List<String> columnNames = DB.getColumnNames(BgFormConstant.DBROUTE, table);
        log.info(StringUtils.join(new String[]{"export_Form_beginQeryData_sql:", formId, "_", table}));
        String selectFields = String.join(",", columnNames).toUpperCase();
        for (Set<Long> filterParamSet : filterParamsList) {
            // 取得查询语句
            SqlBuilder sqlWhere = getWhereCondition(formId, selectFields, table, whereField, filterParamSet, filterSet, isRedim);

            // 特殊处理
            String whereStringSpecial = getSpecialFilter(table);
            // A non-empty special filter from DMSpecialFieldExport is added to each chunk's
            // condition.
            if (!whereStringSpecial.isEmpty()) {
                sqlWhere.append(" and " + whereStringSpecial);
            }
            SqlBuilder sqlB = new SqlBuilder();
            sqlB.append("select ").append(selectFields).append(" from ").append(table)
                    .appendSqlBuilder(sqlWhere);
            // 输出JSON默认按层级顺序输出
            if (columnNames.contains("FLEVEL")) {
                // Added only when the column list holds FLEVEL in that exact case, so rows come
                // out parents first.
                sqlB.append(" order by flevel ");
            }
            log.info(
                    StringUtils.join(new String[]{"export_Form_beginQeryData_sql_query:", formId, "_", table}));

            // One query per chunk. Each chunk result starts with its own header row, because
            // resultSetToJsonArry is called once per chunk.
            DataSet result = queryDataSet(sqlB);
            log.info(
                    StringUtils.join(new String[]{"export_Form_beginQeryData_sql_query_end:", formId, "_", table}));
            try {
                // A chunk with no rows adds nothing, not even a header, so an empty query result
                // yields an empty array.
                if (result.hasNext()) {
                    log.info(
                            StringUtils.join(new String[]{"export_Form_beginQeryData_sql_ToJson:", formId, "_", table}));
                    JSONArray jsonArrTemp = resultSetToJsonArry(fatherTableName, fatherRelationField, table, result);
                    // Chunk results are appended in chunk order into one array.
                    jsonArr.addAll(jsonArrTemp);
                    log.info(
                            StringUtils.join(new String[]{"export_Form_beginQeryData_sql_ToJson_end:", formId, "_", table}));
                }
            } finally {
                result.close();
            }
        }

        return jsonArr;
    }


    // 查询数据集
    private DataSet queryDataSet(SqlBuilder sqlB) {
        return DB.queryDataSet(DataModelExportJsonService.class.getName(), BgFormConstant.DBROUTE, sqlB);
    }

    /**
     * An empty filter adds nothing to the condition.
     */
    private void doRedimFilter(String formId, String filterField, Set<Long> filterSet, SqlBuilder sqlWhere, boolean isRedim) {
        if (filterSet == null || filterSet.size() == 0) {
            return;
        }
        addWhere2SqlWhere(formId, filterField, filterSet, sqlWhere);
    }


    /**
     * 查询某表的，模型对应的结果结果
     *
     * @param tableName : 表名
     * @param fieldName :过滤字段名称
     * @param filterParams:多个过滤Value值，比如各种IDS等
     * @return SQL的WHERE语句
     */
    private SqlBuilder getWhereCondition(String formId, String selectFields, String tableName, String fieldName,
                                         Set<Long> filterParams, Set<Long> filterSet, boolean isRedim) {
        SqlBuilder sqlWhere = new SqlBuilder();
        // The constant true clause lets every following condition start with " and ".
        sqlWhere.append(" where 1 = 1 ");
        String fidName = fieldName;
        // 没有模型筛选字段的主表不需要添加过滤信息
        if (StringUtils.isEmpty(fieldName) && DataModelUtil.isMainTable(tableName)) {
            // A main table that has no model filter field is read in full.
            return sqlWhere;
            // 维度视图分组按模型过滤
        } else if ((OutputTypeEnum.ALL == dmParam.getExportType()
                || OutputTypeEnum.BIZMODEL == dmParam.getExportType()
                || OutputTypeEnum.PARTIAL_MAINSUB == dmParam.getExportType())
                && DataModelTransEnum.dimensionviewgroup.getTableName().equals(tableName)) {
            // In these export types, view groups are filtered only by the model id, which is
            // passed as a bound parameter.
            return sqlWhere.append(
                    " and " + DataModelTransEnum.dimensionviewgroup.getFilterModelField() + " = ? ",
                    dmParam.getModelid());
        }
        // 然后通过主表拿过来的数据，过滤后续表的数据
        if (DataModelUtil.isMainTable(tableName)) {
            // Main tables are filtered on their own primary key column, not on the passed field.
            fidName = DataModelTransEnum.getFIDName(tableName);
            // 重维过滤
            boolean empty = checkIsEmpty(formId, filterSet);
            // checkIsEmpty also treats a single null or 0 id as empty, in which case no id filter
            // is added.
            if (!empty) {
                doRedimFilter(formId, fidName, filterSet, sqlWhere, isRedim);
            }
            // 添加表过滤条件
            getTableFilter(tableName, sqlWhere);
            // 添加主表模型过滤
            String modelFilterName = DataModelTransEnum.getModelFilterNameByTableName(tableName);
            if (empty || modelFilterName.equalsIgnoreCase(fieldName)) {
                // The first value of filterParams is inlined. From doCache that is the model id,
                // giving for example " and fmodelid = 42".
                sqlWhere.append(" and " + fieldName + " = " + filterParams.iterator().next());
            }
            return sqlWhere;
        }

        if (filterParams != null && filterParams.size() > 1) {
            // 表中没有该过滤字段时按fentityid过滤
            if (selectFields.contains(fieldName.toUpperCase())) {
                addWhere2SqlWhere(formId, fieldName, filterParams, sqlWhere);
                doRedimFilter(formId, fieldName, filterSet, sqlWhere, isRedim);
            } else {
                // When the field is absent from the column list, the same values are matched
                // against fentityid instead.
                addWhere2SqlWhere(formId, "fentityid", filterParams, sqlWhere);
                doRedimFilter(formId, "fentityid", filterSet, sqlWhere, isRedim);
            }
        } else if (filterParams != null && filterParams.size() == 1) {
            if (selectFields.contains(fieldName.toUpperCase())) {
                addWhere2SqlWhere(formId, fieldName, filterParams, sqlWhere);
                doRedimFilter(formId, fieldName, filterSet, sqlWhere, isRedim);
            } else {
                addWhere2SqlWhere(formId, "fentityid", filterParams, sqlWhere);
                doRedimFilter(formId, "fentityid", filterSet, sqlWhere, isRedim);
            }
        }

        // 添加表过滤条件
        getTableFilter(tableName, sqlWhere);

        // 重维查询时做选择范围过滤
        if (isRedim) {
            // Re-dimension queries on non-main tables are also limited to the filter ids through
            // the table's primary key.
            getSelectedScopeFilter(formId, tableName, sqlWhere, filterSet);
        }

        return sqlWhere;
    }

    /**
     * Returns true for null or empty, and for a single element that is null or 0. For example {0}
     * is empty, while {0, 7} is not.
     */
    private boolean checkIsEmpty(String formId, Set<Long> filterSet) {
        boolean empty = CollectionUtils.isEmpty(filterSet);
        if (empty) {
            return empty;
        } else {
            if (filterSet.size() == 1) {
                Long next = filterSet.iterator().next();
                if (next == null || "0".equals(next.toString())) {
                    return true;
                }
            }
        }
        return false;
    }


    private void addWhere2SqlWhere(String formId, String fieldName,
                                   Set<Long> filterValue, SqlBuilder sqlWhere) {
        // An empty set, or a null first value, adds no condition.
        if (filterValue == null || filterValue.size() == 0) {
            return;
        }
        if (filterValue.iterator().next() == null) {
            return;
        }

        if (filterValue.size() > 1) {
            // Several values become an IN list; a single value becomes a quoted equality, for
            // example " and fid = '12'".
            sqlWhere.append(" and ").appendIn(fieldName, filterValue.toArray());
        } else {
            sqlWhere.append(" and ").append(fieldName + " = '" + filterValue.iterator().next() + "'");
        }
    }

    /**
     * 作为重维查询时，需要过滤选择范围，这个在自动过滤之外
     *
     * @param tableName
     * @param sqlWhere
     * @return
     */
    private void getSelectedScopeFilter(String formId, String tableName, SqlBuilder sqlWhere, Set<Long> filterSet) {
        // Without filter ids no scope limit is added.
        if (filterSet == null || filterSet.size() == 0) {
            return;
        }
        if (filterSet == null || filterSet.size() == 0) {
            return;
        }
        // The primary key name is looked up with the table name lowercased.
        String fid = DataModelTransEnum.getFIDName(tableName.toLowerCase());
        sqlWhere.append(" and ").appendIn(fid, filterSet.toArray());
    }

    /**
     * 获取表的过滤条件 如 取当前模型数据 其他的条件
     *
     * @param tableName
     * @param sqlWhere
     */
    protected void getTableFilter(String tableName, SqlBuilder sqlWhere) {
        // A configured per-table condition, such as a status restriction, is appended as is;
        // without one nothing is added.
        String filterCondition = DataModelTransEnum.getFilterConditionByTableName(tableName);
        if (filterCondition == null || filterCondition.length() == 0) {
            return;
        }
        sqlWhere.append(" and " + filterCondition);
    }

    /**
     * 获取特殊的单表过滤
     *
     * @param table
     * @return
     */
    protected String getSpecialFilter(String table) {
        // Returns the extra condition for the table from DMSpecialFieldExport for the current
        // export parameters. getJsonByTable treats an empty string as no condition.
        return DMSpecialFieldExport.getInstance().getSpeicalFilterStr(table, dmParam);
    }

    /**
     * Extension hook for LoopFormFields; the base class queries every property.
     */
    protected boolean isNoNeedQuery(String table, String ormFieldName) {
        return false;
    }


}

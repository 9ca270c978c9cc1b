/*
 * Builds the DataModelGlobalParam used when a data model is imported from JSON into a target
 * model, and fills it with lookup maps read from the target database and from the JSON.
 * prepareData first creates the empty maps, can start template preparation on a pool thread, and
 * then loads target-model dimension data, JSON-derived maps and the number, leaf and parent data
 * of member tables. preparePKIDData takes one form's JSON and maps each main-table row id either
 * to the id of a target record with the same number or to a newly generated id. putSpecJsonMaps
 * and getTableEntitys work on single rows or forms passed in by the caller.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildTemplate;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelImportUtil;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.cache.TemplateCache;

import org.apache.commons.collections4.CollectionUtils;

public class DataModelImportPrepare {

    /**
     * Inner class, do not take injection reference, is equivalent to a static variable.
     */
    private static class InnerClass {
        /**
         * Holder idiom: the instance is created when InnerClass is first loaded, which happens on
         * the first getInstance call, and JVM class initialisation makes that creation happen once
         * even under concurrent calls.
         */
        private static DataModelImportPrepare instance = new DataModelImportPrepare();
    }

    /**
     * @return DataModelImportPrepare
     */
    public static DataModelImportPrepare getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private DataModelImportPrepare() {
        // 内部实现单例
    }

    /**
     * The order matters: initGlobalParams must run first, because every later step reads the maps
     * it installs and writes into them.
     */
    public DataModelGlobalParam prepareData(
            DataModelImportParam importParam, JSONObject allJsonObject, Map<String, TableEntity> tableEntitys) {
        // 构建返回数据
        DataModelGlobalParam globalParams = new DataModelGlobalParam();
        // 初始化参数
        initGlobalParams(globalParams);
        // The template task runs on a pool thread while this method continues, and prepareData
        // does not wait for it, so the returned object may still be receiving template data from
        // that thread.
        if (importParam.isUseSync()) {
            // 启动模板数据准备线程
            SyncprePareData(globalParams, allJsonObject);
        }
        // 读取当前数据库数据到内存中，生成对比map
        initDBMap(globalParams, importParam);
        // 读取json数据到内存中，生成对比map
        initJsonMap(globalParams, allJsonObject);
        // 初始化引用基础数据
        initQuoteBaseData(tableEntitys, allJsonObject, globalParams);
        // At this point the number, dimension and quote maps are filled, but the PKID maps are
        // still empty; preparePKIDData fills them later.
        return globalParams;
    }

    private void SyncprePareData(DataModelGlobalParam globalParam, JSONObject allJsonObject) {
        // executeOnce receives the task and a name string; the lambda captures the same
        // globalParam that prepareData returns.
        EBThreadPoolExecutor.executeOnce(() -> {
            try {
                // Reads the rows of table t_eb_template under form eb_templateentity from the
                // whole JSON document.
                JSONArray currentTableData = DataModelReadJsonFile.getInstance().getTableDatasFromJson(allJsonObject,
                        "eb_templateentity", "t_eb_template");
                // 准备模板数据
                DMSpecialFeildTemplate.getInstance().prepareTemplate(currentTableData, globalParam);
            } finally {
                // Runs in finally so that the template cache is cleared even when reading or
                // preparing the templates throws.
                TemplateCache.remove();
            }
        }, "DataModelImportPrepare.SyncprePareData");
        for (MainSubModelEnum msme : MainSubModelEnum.values()) {
            // 上下游数据如何处理

        }
    }

    /**
     * 初始化参数
     *
     * @param globalParams
     */
    private void initGlobalParams(DataModelGlobalParam globalParams) {

        // ……新增与修改的对比map
        Map<String, Map<Long, Long>> needUpdateNumberMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        // Both needUpdate maps are keyed by lower-cased table name and hold JSON id to target id
        // pairs; preparePKIDData fills them, the first from number matches and the second from
        // generated ids.
        Map<String, Map<Long, Long>> needUpdatePKIDMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);

        // json的map，存放key为dimensionTable
        Map<String, Map<Long, String>> jsonDimNumberMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        // The leaf map and the parent map are keyed by member-table name and filled by
        // initQuoteBaseDataMap.
        Map<String, Map<Long, Boolean>> jsonDimNumberIsLeaf = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        // A concurrent map holding copy-on-write sets, so it can be read and changed from more
        // than one thread.
        ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> jsonDimMemberIsAreadyUsed = new ConcurrentHashMap<>(
                DataModelConstant.ARRAYDEFAULTSIZE);
        // Despite its name, this map stores each parent id as the key and the set of that parent's
        // child ids as the value.
        Map<String, Map<Long, Set<Long>>> jsonDimMemberAndParent = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        List<Map<String, Object>> specialMapFromJson = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);

        // numberDBMap holds target-database numbers per table; initDimenstionDBMap fills its
        // t_eb_dimension entry with dimension id to number.
        Map<String, Map<Long, String>> numberDBMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Map<String, Map<Long, String>> numberJsonMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);

        // Holds the highest dimension dseq and the highest fieldmapped index of the target model
        // under two fixed keys.
        Map<String, Integer> dimenstionDseqMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);

        // dimenstionMap and dimenstionNumberMap map a dimension's id and number to its member
        // table; memberJsonMap holds the member ids per member table; putSpecJsonMaps fills all
        // three.
        Map<Long, String> dimenstionMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Map<String, String> dimenstionNumberMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Map<String, Set<Long>> memberJsonMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);

        // 初始化模板相关数据
        ConcurrentHashMap<Long, ITemplateModel> templataModels = new ConcurrentHashMap(DataModelConstant.ARRAYDEFAULTSIZE);
        // 需要删除的表存放map
        ConcurrentHashMap<String, Set<Long>> rubishDatas = new ConcurrentHashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);

        // templataModels and rubishDatas use ConcurrentHashMap because the template task may use
        // this object on a pool thread at the same time as this thread.
        globalParams.setNumberDBMap(numberDBMap);

        globalParams.setNumberJsonMap(numberJsonMap);
        globalParams.setDimenstionDseqMap(dimenstionDseqMap);
        globalParams.setJsonDimNumberMap(jsonDimNumberMap);
        globalParams.setJsonDimNumberIsLeaf(jsonDimNumberIsLeaf);
        globalParams.setJsonDimMemberIsAreadyUsed(jsonDimMemberIsAreadyUsed);
        globalParams.setJsonDimParentAndMember(jsonDimMemberAndParent);
        globalParams.setNeedUpdateNumberMap(needUpdateNumberMap);
        globalParams.setNeedUpdatePKIDMap(needUpdatePKIDMap);
        globalParams.setSpecialMapFromJson(specialMapFromJson);
        globalParams.setDimenstionMap(dimenstionMap);
        globalParams.setDimenstionNumberMap(dimenstionNumberMap);
        globalParams.setMemberJsonMap(memberJsonMap);
        globalParams.setTemplataModels(templataModels);
        globalParams.setRubishDatas(rubishDatas);
    }

    /**
     * Meant to be called once per JSON row: dimension rows record which member table each
     * dimension uses, and member-table rows add their FID to that table's id set; rows of other
     * tables are ignored.
     */
    public void putSpecJsonMaps(DataModelGlobalParam globalParams, JSONObject jsonCurLineDate, TableEntity tableEntity) {
        String table = tableEntity.getTableName();
        Set<String> columnNames = tableEntity.getColumns();
        // The table name is compared without regard to case, but
        // DataModelConfig.membertable.contains is case-sensitive.
        if (table.equalsIgnoreCase("t_eb_dimension")) {
            Map<Long, String> dimenstionMap = globalParams.getDimenstionMap();
            Map<String, String> dimenstionNumberMap = globalParams.getDimenstionNumberMap();

            Long fid = IDUtils.toLong(
                    DataModelCommon.getInstance().getFieldValueFromJson(jsonCurLineDate, "FID", columnNames));
            String fnumber = DataModelCommon.getInstance()
                    .getFieldValueFromJson(jsonCurLineDate, "FNUMBER", columnNames);
            String fmemberTable = DataModelCommon.getInstance()
                    .getFieldValueFromJson(jsonCurLineDate, "FMEMBERTABLE", columnNames);
            // A dimension row without FMEMBERTABLE is skipped; member table names are stored
            // lower-cased.
            if (fmemberTable != null) {
                dimenstionMap.put(fid, fmemberTable.toLowerCase());
                dimenstionNumberMap.put(fnumber, fmemberTable.toLowerCase());
            }

        } else if (DataModelConfig.membertable.contains(table)) {
            Map<String, Set<Long>> memberJsonMap = globalParams.getMemberJsonMap();
            Long fid = IDUtils.toLong(
                    DataModelCommon.getInstance().getFieldValueFromJson(jsonCurLineDate, "FID", columnNames));
            Set<Long> memberSet = memberJsonMap.get(table);
            if (null == memberSet) {
                memberSet = new HashSet<>(16);
                memberJsonMap.put(table.toLowerCase(), memberSet);
            }
            memberSet.add(fid);
        }

    }

    /**
     * 准备pkid所需数据
     *
     * @param importParam
     * @param formId
     * @param jsonCurFormDate
     * @param globlaParams
     * @param tableEntitys
     */
    public void preparePKIDData(DataModelImportParam importParam, String formId, JSONObject jsonCurFormDate,
                                DataModelGlobalParam globlaParams, Map<String, TableEntity> tableEntitys) {

        // A null form is treated as nothing to import.
        if (jsonCurFormDate == null) {
            return;
        }

        // 需要使用Number以及需要修改的pkid的结构
        Map<String, Map<Long, Long>> needUpdateNumberMap = globlaParams.getNeedUpdateNumberMap();
        Map<String, Map<Long, Long>> needUpdatePKIDMap = globlaParams.getNeedUpdatePKIDMap();

        // 缓存当前有相同number的id，并取对应的json的pkid为key
        // 缓存当前需要取长id的表的 数值和新pkid的对应关系
        for (Entry<String, Object> entry : jsonCurFormDate.entrySet()) {
            // Table keys are lower-cased so that they match the keys of tableEntitys and of the
            // needUpdate maps.
            String table = entry.getKey().toLowerCase();
            if (entry.getValue() == null) {
                continue;
            }
            DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(table);
            // Only main tables get their ids remapped; null values, unknown tables and tables that
            // are not main tables are skipped.
            if (dataM == null || dataM.getIsMainTable() == 0) {
                continue;
            }
            // Number matching must run before id generation, because getToPKIDMapByTableName
            // leaves out every id already matched by number.
            JSONArray jsonCurTableAllDatas = (JSONArray) entry.getValue();
            //获取对比number与主表的Map FID
            Map<Long, Long> numberExistsIds = getToNumberMapByTableName(importParam, tableEntitys.get(table),
                    jsonCurTableAllDatas, globlaParams);
            // Null or empty results are not stored, so a missing key in needUpdateNumberMap means
            // no number matches for that table.
            if (numberExistsIds != null && numberExistsIds.size() > 0) {
                needUpdateNumberMap.put(table, numberExistsIds);
            }
            Map<Long, Long> targetPKIDMap = getToPKIDMapByTableName(importParam, tableEntitys.get(table),
                    jsonCurTableAllDatas, numberExistsIds, globlaParams);
            if (targetPKIDMap != null && targetPKIDMap.size() > 0) {
                needUpdatePKIDMap.put(table, targetPKIDMap);
            }
        }

    }

    /**
     * 返回当前number对应的fid
     *
     * @param importParam
     * @param tableEntity
     * @param jsonCurTableAllDatas
     * @return Map<Long id, Long currID>
     */
    private Map<Long, Long> getToNumberMapByTableName(DataModelImportParam importParam, TableEntity tableEntity,
                                                      JSONArray jsonCurTableAllDatas, DataModelGlobalParam globlaParams) {
        // Returns a map from JSON id to target id, or null when the table has no number column or
        // no usable JSON rows.
        String tableName = tableEntity.getTableName();
        // 获取number与主表的Map,同名覆盖 M_FNUMBER，Map<json ID，当前环境的ID>
        Map<Long, Long> returnMap = new HashMap<>(16);
        // 新增t_eb_model
        if (tableName.equalsIgnoreCase("t_eb_model")) {
            // 是否存在模型
            if (importParam.isExist()) {
                // The model table is matched by model identity rather than by number: the source
                // model id maps to the target model id only when the target model already exists;
                // otherwise the map is empty.
                returnMap.put(importParam.getFromModelID(), importParam.getToModelID());
            }
            return returnMap;
        } else {
            String FNUMBER = DataModelTransEnum.getFnumberName(tableName);
            String FID = DataModelTransEnum.getFIDName(tableName);

            // Tables without a number column can't be matched, so every one of their ids later
            // gets a new id.
            if(StringUtils.isEmpty(FNUMBER)) return null;
            // Json结构
            Map<String, Long> uniqueFieldsMap = getUniqueFieldsSetByJson(tableEntity, FID, FNUMBER, jsonCurTableAllDatas,
                    globlaParams);
            if (uniqueFieldsMap == null || uniqueFieldsMap.size() == 0) {
                return null;
            }
            // 获取特殊的number的字段
            Set<String> numberSet = DataModelImportPrepareSpecial.getInstance().getNumberSet(uniqueFieldsMap);

            // In check-only mode the target database is not queried and the result stays empty, so
            // no JSON id counts as matched.
            if (!importParam.isOnlyCheckDataValiad()) {
                // 获取对比基准数据，当前环境下的fid以及number对应关系的Map，realMap<FNUMBER,FID>
                returnMap = getValiadNumberMaps(uniqueFieldsMap, numberSet, importParam, globlaParams, tableName, FID,
                        FNUMBER);
            }
        }

        return returnMap;
    }

    private Map<Long, Long> getValiadNumberMaps(Map<String, Long> uniqueFieldsMap, Set<String> numberSet,
                                                DataModelImportParam importParam, DataModelGlobalParam globlaParams, String tableName, String FID,
                                                String FNUMBER) {
        // Works through every record of the table in the target model and keeps those whose
        // case-normalised number is among the JSON numbers.
        Map<Long, Long> returnMap = new HashMap<>(16);
        Long modelID = importParam.getToModelID();
        Row dataRow = null;
        //目标环境上的值
        try (DataSet dataset = DataModelCommon.getInstance().queryRecordByTableName(modelID, tableName)) {
            if (dataset != null) {
                returnMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
                while (dataset.hasNext()) {
                    dataRow = dataset.next();
                    // 获取当前number字段如何存储，转换大小写
                    String formId = null;
                    // The form id decides how the number is case-normalised; for a table that is
                    // not in DataModelTransEnum it stays null.
                    DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableName);
                    if (enumByTableName != null) {
                        formId = enumByTableName.getFormID();
                    }
                    String number = DataModelUtil.getUpperOrLowerFieldValue(formId, dataRow.getString(FNUMBER));
                    // 当前环境number在其中，则加入到map中
                    if (checkNumberIsExist(formId, number, numberSet)) {
                        // json环境下数值
                        Long jsonId = DataModelImportPrepareSpecial.getInstance().getJsonId(globlaParams, dataRow, uniqueFieldsMap,
                                tableName, number);
                        // 以json环境的ID为KEY
                        if (!importParam.getFromModelID().equals(importParam.getToModelID())
                                && "t_eb_analysiscanvas".equalsIgnoreCase(tableName)) {
                            returnMap.put(jsonId, DBServiceHelper.genGlobalLongId());
                            continue;
                        }
                        // Only a positive JSON id is stored; a target row whose number matches but
                        // has no positive JSON id adds nothing.
                        if (jsonId != null && jsonId.compareTo(0L) > 0) {// 存在相同NUMBER，使用目标环境的ID
                            returnMap.put(jsonId, dataRow.getLong(FID));
                        }
                    }
                }
            }
        }
        return returnMap;
    }

    /**
     * 返回当前id的新ID
     *
     * @param importParam
     * @param tableEntity
     * @param jsonCurTableAllDatas
     * @return Map<Long id, Long currID>
     */
    private Map<Long, Long> getToPKIDMapByTableName(DataModelImportParam importParam, TableEntity tableEntity,
                                                    JSONArray jsonCurTableAllDatas, Map<Long, Long> numberExistsIds,
                                                    DataModelGlobalParam globlaParams) {
        // Returns JSON id to new id for the main-table ids not matched by number, or null when the
        // table yields no ids.
        String tableName = tableEntity.getTableName();
        // 获取number与主表的Map,同名覆盖 M_FNUMBER，Map<json ID，当前环境的ID>
        String FID = DataModelTransEnum.getFIDName(tableName);
        Set<Long> ids = getIdSetByJson(tableEntity, FID, jsonCurTableAllDatas);
        // 没有需要处理的ID
        if (ids == null || ids.size() == 0) {
            return null;
        }
        Map<Long, Long> returnMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        // One id is generated for each JSON id up front, although matched and discarded ids use
        // none; in check-only mode a one-slot array is allocated and never read.
        long[] globalIds = importParam.isOnlyCheckDataValiad() ? new long[1]
                : DBServiceHelper.genLongIds(tableName, ids.size());
        // i advances only when a generated id is used. Example: with 5 ids, 2 of them matched by
        // number, the other 3 take globalIds[0] to globalIds[2] and the last two go unused.
        int i = 0;
        for (Long id : ids) {
            // 分析画布，存在编码时，需要使用已生成的id，不能重新取新的PKID
            if (!importParam.getFromModelID().equals(importParam.getToModelID())
                    && "t_eb_analysiscanvas".equalsIgnoreCase(tableName) && numberExistsIds != null
                    && numberExistsIds.get(id) != null) {
                // Keeps the id already created in getValiadNumberMaps, so a canvas keeps the same
                // new id in both maps.
                returnMap.put(id, numberExistsIds.get(id));
                continue;
            }
            // 已存在对应number的则不做处理
            if ((numberExistsIds != null && numberExistsIds.containsKey(id))
                    // 垃圾数据不处理
                    || DataModelImportUtil.isRubishData(tableName, id, globlaParams)) {
                continue;
            }

            // In check-only mode each id maps to itself, so the maps are complete without touching
            // the id sequence.
            if (importParam.isOnlyCheckDataValiad()) {// 用做校验
                returnMap.put(id, id);
                continue;
            }
            returnMap.put(id, globalIds[i]);
            i++;
        }
        return returnMap;
    }

    /**
     * 获取当前json对应的数据ID
     *
     * @param fNumberName
     * @param jsonCurTableAllDatas
     * @return
     */
    private Map<String, Long> getUniqueFieldsSetByJson(TableEntity tableEntity, String fidName, String fNumberName,
                                                       JSONArray jsonCurTableAllDatas, DataModelGlobalParam globlaParams) {
        // Returns normalised number key to JSON FID; the first row with a given key wins.
        Map<String, Long> returnMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        // The table's entry in rubishDatas is created if absent, so the duplicate ids found below
        // have a place to be stored.
        Set<Long> rubishDatas = globlaParams.getRubishDatas().computeIfAbsent(tableEntity.getTableName(),
                k -> new HashSet<>(16));

        // 获取当前number字段如何存储，转换大小写
        String formId = null;
        DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableEntity.getTableName());
        if (enumByTableName != null) {
            formId = enumByTableName.getFormID();
        }
        for (Object js : jsonCurTableAllDatas) {
            JSONObject curLineData = (JSONObject) js;
            // 被关联表信息未作获取处理
            if (null == curLineData || curLineData.size() <= 0 || curLineData.containsKey("fathertable")) {
                continue;
            }
            String uniqueFieldsKey = DataModelUtil.getUpperOrLowerFieldValue(formId, curLineData.getString(fNumberName));
            // The key may be changed further from other fields of the row before it is used for
            // uniqueness.
            uniqueFieldsKey = DataModelImportPrepareSpecial.getInstance().getUniqueFieldsKeyByJson(globlaParams, uniqueFieldsKey,
                    tableEntity, curLineData);
            Long fid = curLineData.getLong(fidName);
            // 垃圾数据不处理
            if (DataModelImportUtil.isRubishData(tableEntity.getTableName(), fid, globlaParams)
                    || returnMap.containsKey(uniqueFieldsKey)) {
                // 当前table的number是唯一的
                rubishDatas.add(fid);
                continue;
            }

            // 将json中主表字段上的number--id关系存入map中
            returnMap.put(uniqueFieldsKey, fid);
        }
        return returnMap;
    }

    /**
     * 初始化引用基础数据
     *
     * @param curLineData
     * @param tableEntity
     * @param globlaParams
     */
    private void initQuoteBaseDataMap(JSONObject curLineData, TableEntity tableEntity, DataModelGlobalParam globlaParams) {
        // The three per-table maps are created on first use, so one table's rows all write into
        // the same maps.
        String table = tableEntity.getTableName();
        Map<Long, String> dimNumbers = globlaParams.getJsonDimNumberMap().get(table);
        if (dimNumbers == null) {
            dimNumbers = new HashMap<>(16);
            globlaParams.getJsonDimNumberMap().put(table, dimNumbers);
        }

        Map<Long, Boolean> stringBooleanMap = globlaParams.getJsonDimNumberIsLeaf().get(table);
        if (stringBooleanMap == null) {
            stringBooleanMap = new HashMap<>(16);
            globlaParams.getJsonDimNumberIsLeaf().put(table, stringBooleanMap);
        }

        Map<Long, Set<Long>> dimMemberAndParent = globlaParams.getJsonDimParentAndMember().get(table);
        if (dimMemberAndParent == null) {
            dimMemberAndParent = new HashMap<>(16);
            globlaParams.getJsonDimParentAndMember().put(table, dimMemberAndParent);
        }

        Long fid = IDUtils.toLong(
                DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FID", tableEntity.getColumns()));
        String fnumber = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FNUMBER",
                tableEntity.getColumns());
        String fisleaf = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FISLEAF",
                tableEntity.getColumns());
        Long fparentid = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(curLineData,
                "FPARENTID", tableEntity.getColumns()));
        Long fdimensionId = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(curLineData,
                "FDIMENSIONID", tableEntity.getColumns()));
        // Numbers from t_eb_structofdefined carry a "!" and the dimension id, so number X in
        // dimension 5 becomes "X!5" and stays apart from X in other dimensions.
        dimNumbers.put(fid,
                fnumber + (table.equalsIgnoreCase("t_eb_structofdefined") ? ("!" + fdimensionId) : ""));
        // Only the value "1", in any case, counts as a leaf; any other text counts as not a leaf.
        stringBooleanMap.put(fid, fisleaf.equalsIgnoreCase("1") ? true : false);
        // The key is the parent id and the value its children.
        dimMemberAndParent.computeIfAbsent(fparentid, k -> new HashSet<>(16)).add(fid);
    }

    /**
     * 判断number是否存在
     *
     * @param formId
     * @param number
     * @param numberSet
     * @return
     */
    private boolean checkNumberIsExist(String formId, String number, Set<String> numberSet) {
        // Number不转大小写
        if (DataModelTransEnum.customproperty.getFormID().equalsIgnoreCase(formId)
                || DataModelTransEnum.custompropertyvalue.getFormID().equalsIgnoreCase(formId)) {
            // Custom property and custom property value numbers are matched exactly; numbers of
            // all other forms are upper-cased before lookup, so numberSet must hold upper-case
            // numbers for those forms.
            return numberSet.contains(number);
        } else {
            return numberSet.contains(number.toUpperCase());
        }
    }

    /**
     * 获取当前json主表的id
     *
     * @param fidName
     * @param jsonCurTableAllDatas
     * @return
     */
    private Set<Long> getIdSetByJson(TableEntity tableEntity, String fidName, JSONArray jsonCurTableAllDatas) {
        String tableName = tableEntity.getTableName();
        DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(tableName);
        // Only main tables known to DataModelTransEnum yield ids; any other table returns null,
        // which the caller treats as having nothing to remap.
        if (dataM == null) {
            return null;
        }
        if (dataM.getIsMainTable() == 0) {
            return null;
        }
        Set<Long> ids = new HashSet<>(DataModelConstant.ARRAYDEFAULTSIZE);
        for (Object js : jsonCurTableAllDatas) {
            JSONObject jsonbj = (JSONObject) js;
            // 被关联表信息未作获取处理
            if (null == jsonbj || jsonbj.size() <= 0 || jsonbj.containsKey("fathertable")) {
                continue;
            }
            // Ids repeated across rows collapse into one entry, because the result is a set.
            ids.add(jsonbj.getLong(fidName));
        }
        return ids;
    }

    /**
     * 初始化数据库相关Map
     *
     * @param globalParams
     * @param importParam
     */
    private void initDBMap(DataModelGlobalParam globalParams, DataModelImportParam importParam) {

        // 如果不是本次部署使用的是一张新模型，则无需初始化
        if (!importParam.isExist()) {
            // A new target model has no records to compare against, so the DB maps stay empty.
            return;
        }
        // Loads the target model's dimensions and the highest dseq and field mapping, then the DB
        // maps that DataModelConfig builds for the same model.
        initDimenstionDBMap(globalParams, importParam.getToModelID());

        DataModelConfig.getInstance().initMapFromDB(globalParams, importParam.getToModelID());
    }

    /**
     * Groups the numbers of preset view members in the target model by their dimension number,
     * using the map already present on globalParams.
     */
    private void initVirtualMemberDBMap(DataModelGlobalParam globalParams, Long toModelID) {
        Map<String, Set<String>> dimensionVirtualViewMemberMap = globalParams.getDimensionVirtualViewMemberMap();
        DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "dimension.number, number"
                , new QFilter[]{new QFilter("model", "=", toModelID), new QFilter("membersource", "=", MemberSourceEnum.PRESET.getIndex())});
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject dynamicObject : query) {
                Set<String> strings = dimensionVirtualViewMemberMap.computeIfAbsent(dynamicObject.getString("dimension.number")
                        , t -> new HashSet<>(16));
                strings.add(dynamicObject.getString("number"));
            }
        }
    }

    /**
     * @param globalParams
     * @param modelID
     */
    private void initDimenstionDBMap(DataModelGlobalParam globalParams, Long modelID) {
        // Reads every dimension of the model; an empty result leaves both maxima at 0.
        QFilter qFilter = new QFilter("model", "=", modelID);
        DynamicObjectCollection list = QueryServiceHelper.query("epm_dimension",
                "id,number,dseq,version,shortnumber,fieldmapped", qFilter.toArray());
        int maxSeq = 0;
        int maxFieldMapping = 0;

        Map<Long, String> dimenstionDBMap = globalParams.getNumberDBMap().computeIfAbsent("t_eb_dimension",
                k -> new HashMap<>(16));
        for (DynamicObject dim : list) {
            // A null form id is passed, so dimension numbers are normalised in the way
            // DataModelUtil uses when no form is given.
            dimenstionDBMap.put(dim.getLong("id"), DataModelUtil.getUpperOrLowerFieldValue(null, dim.getString("number")));

            Integer dseq = dim.getInt("dseq");

            if (dseq != null && dseq > maxSeq) {
                maxSeq = dseq;
            }

            String fieldMapping = dim.getString("fieldmapped");
            if (!StringUtils.isEmpty(fieldMapping)) {
                // fieldmapped is expected to be "dim" followed by digits, for example "dim12"
                // gives 12; any other text makes Integer.valueOf throw NumberFormatException.
                Integer mapping = Integer.valueOf((fieldMapping.replaceAll("dim", "")));
                if (mapping != null && mapping > maxFieldMapping) {
                    maxFieldMapping = mapping;
                }
            }
        }
        Map<String, Integer> dimenstionDseqMap = globalParams.getDimenstionDseqMap();
        // These maxima are stored under fixed keys for callers that read them from
        // dimenstionDseqMap.
        dimenstionDseqMap.put("t_eb_dimension_seq", maxSeq);
        dimenstionDseqMap.put("t_eb_dimension_fieldmapping", maxFieldMapping);
    }

    /**
     * 初始化引用基础数据对比数据
     *
     * @param tableEntitys
     * @param allJsonObject
     * @param globlaParams
     */
    private void initQuoteBaseData(Map<String, TableEntity> tableEntitys, JSONObject allJsonObject,
                                   DataModelGlobalParam globlaParams) {
        // Goes through the main-table forms of the default output type and fills the number, leaf
        // and parent maps from their member-table rows only.
        List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());
        for (String strEntityName : dimFromId) {
            JSONObject entityData = DataModelReadJsonFile.getInstance().getFormDatasFromJson(allJsonObject, strEntityName);
            if (entityData == null) {
                continue;
            }
            for (Entry<String, Object> entry : entityData.entrySet()) {
                String table = entry.getKey().toLowerCase();
                DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(table);
                // A table must be a known main table and also be listed in
                // DataModelConfig.membertable.
                if (dataM == null || dataM.getIsMainTable() == 0
                        || !DataModelConfig.membertable.contains(table)) {
                    continue;
                }
                JSONArray jsonCurTableAllDatas = (JSONArray) entry.getValue();
                if (jsonCurTableAllDatas == null) {
                    // A null table array skips only this table; later entities and tables are
                    // still loaded into the quote maps.
                    continue;
                }
                for (Object js : jsonCurTableAllDatas) {
                    JSONObject curLineData = (JSONObject) js;
                    // 被关联表信息未作获取处理，如果包含fathertable节点，则认为是附录表
                    if (null == curLineData || curLineData.size() <= 0 || curLineData.containsKey("fathertable")) {
                        continue;
                    }
                    // Looks up the TableEntity by the lower-cased table name, so tableEntitys must
                    // be keyed in lower case.
                    initQuoteBaseDataMap(curLineData, tableEntitys.get(table), globlaParams);
                }
            }
        }
    }

    /**
     * 读取JSON数据，初始化Map数据信息
     *
     * @param globlaParams
     * @param allJsonObject
     */
    private void initJsonMap(DataModelGlobalParam globlaParams, JSONObject allJsonObject) {
        // All work is done by DataModelConfig, which reads the JSON into the maps on globlaParams.
        DataModelConfig.getInstance().initMapFromJSON(globlaParams, allJsonObject);
    }

    /**
     * Builds one TableEntity per table of a form, keyed by lower-cased name; a null form gives an
     * empty map.
     */
    public Map<String, TableEntity> getTableEntitys(JSONObject jsonFormData) {
        Map<String, TableEntity> returns = new HashMap<>(16);
        if (jsonFormData == null) {
            return returns;
        }
        for (Entry<String, Object> entry : jsonFormData.entrySet()) {
            String table = entry.getKey().toLowerCase();

            // Every value in the form is cast to JSONArray, so each table entry must be an array
            // or null.
            JSONArray jsonCurTableAllDatas = (JSONArray) entry.getValue();
            TableEntity tableEntity = DataModelCommon.getInstance().getTableEntity(table, jsonCurTableAllDatas);
            returns.put(table, tableEntity);
        }
        return returns;
    }

}

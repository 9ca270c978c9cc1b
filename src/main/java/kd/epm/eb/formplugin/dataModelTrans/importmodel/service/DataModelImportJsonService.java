/*
 * Imports one table's rows, given as a JSON array, into the budgeting database. Each row goes
 * through the shared current-line state in innerParam: its update or insert mode is decided, its
 * new primary key and mapped foreign keys are found, and special date and user columns are
 * rewritten, collecting one parameter array per statement kind. The statements are then
 * batch-executed in delete, insert, update order, and the entity cache for the table's main form
 * is evicted. The incremental-skip map persists between calls, so a main table must be imported
 * before its sub-tables on the same instance.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMDataCheckFile;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFieldExecAnalysisCanvas;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelLogUtil;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class DataModelImportJsonService {

    /**
     * Per-import state shared with every helper; its current line is overwritten for each JSON row
     * and read by nearly every method below.
     */
    protected DataModelInnerParam innerParam;
    /**
     * Replaced on each importDataSingleTable call; holds the source-to-target id maps that decide
     * update versus insert.
     */
    protected DataModelGlobalParam globlaParams;
    /**
     * Main table name to source ids that were skipped in incremental-only mode (import type "2"),
     * consulted later for that table's sub-table rows.
     */
    protected Map<String, List<Long>> notNeedUpdateFidMap;
    private static Log log = LogFactory.getLog(DataModelImportJsonService.class);

    public DataModelImportJsonService(DataModelInnerParam innerParam) {
        this.innerParam = innerParam;
    }

    /**
     * 导入单张表的数据
     */
    public void importDataSingleTable(DataModelGlobalParam globlaParams, JSONArray jsonCurTableAllDatas) {
        // Global params must be set first, because isUpdateSql and getDetailInfo read them while
        // the rows are looped.
        iniGloblaParams(globlaParams);
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        // Nothing happens when the array is null or empty, or in matching mode when the table is
        // not one the special-field rules allow to be updated.
        if (isUpdateModel(innerParam.getImportParam().isExist(), currentLine.getTableName()) && !isNullObject(jsonCurTableAllDatas)) {
            List<Long> cachePkIds = new ArrayList<>(16);                                 //更新数据库后，更新缓存。更新缓存时只需要传入全部id值就可以了
            DataModelUtil.doLog("import_From_before_linesLoop:" + currentLine.getTableName(), log);
            // Fills sqlValues with one parameter array per row under its statement kind and
            // collects main-table ids into cachePkIds as a side effect.
            Map<String, List<Object[]>> sqlValues = linesLoop(innerParam, jsonCurTableAllDatas, cachePkIds);
            // 每张表的fieldName、以及更新语句拼接字符串
            Map<String, String> sqlStrs = getImportSqlInstance().iniSqlStrs(jsonCurTableAllDatas, DataModelConfig.getInstance().getSubTableRelateTables(), innerParam);

            DataModelLogUtil.doSizeLog(innerParam, currentLine, sqlValues, sqlStrs, globlaParams);
            DataModelUtil.doLog("import_From_after_linesLoop:" + currentLine.getTableName(), log);
            // Checked after linesLoop on purpose: a duplicate preset virtual member found there
            // switches on only-check mode, so no row of this table is written.
            if (!innerParam.getImportParam().isOnlyCheckDataValiad()) {
                doSave(currentLine.getTableName(), jsonCurTableAllDatas, sqlStrs, sqlValues);
                DataModelUtil.doLog("import_From_before_saveRecord_updateCache:" + currentLine.getTableName(), log);
                // Eviction follows the save so that later reads load the rows just written instead
                // of cached copies.
                updateCache(currentLine.getMainTableName(), cachePkIds);
            }
        }
    }


    private void iniGloblaParams(DataModelGlobalParam globlaParams) {
        this.globlaParams = globlaParams;
        // The not-to-update map is created once and kept across table imports, so incremental
        // skips recorded for a main table still apply to its sub-tables in later calls.
        if (this.notNeedUpdateFidMap == null) {
            this.notNeedUpdateFidMap = new HashMap<>(16);
        }
    }

    /**
     * 存放已修改了编码的主表
     */
    private Set<String> updateMainTableSet = new HashSet<>(16);

    /**
     * 循环拼sql语句
     */
    private Map<String, List<Object[]>> linesLoop(
            DataModelInnerParam innerParam, JSONArray jsonCurTableAllDatas,
            List<Long> cachePkIds) {
        // 当前表的sql语句
        Map<String, List<Object[]>> sqlValues = DataModelImportSql.getInstance().iniSqlValues();
        // The first primary-key column is read for cache ids and every key column gets a newly
        // generated value, so a table without one cannot be imported.
        TableEntity tableEntity = innerParam.getCurrentLine().getTableEntity();
        if (tableEntity.getPkids() == null || tableEntity.getPkids().size() == 0) {
            throw new KDBizException(tableEntity.getTableName() + " has no pkid.");
        }
        for (Object jsonCurLineObj : jsonCurTableAllDatas) {
            JSONObject jsonCurLineDate = (JSONObject) jsonCurLineObj;
            // A row holding only a fathertable entry plus at most one more key carries no data to
            // write and is passed over.
            if (jsonCurLineDate.containsKey("fathertable") && jsonCurLineDate.keySet().size() <= 2) {
                continue;
            }
            // Runs before any skip check, so ids of rows skipped below are still evicted from the
            // cache.
            cachePKId(jsonCurLineDate, tableEntity, cachePkIds);//缓存主表id，用于刷缓存
            // Must precede the hooks below, which read the current line's JSON and update flag.
            setCurrentLinePara(jsonCurLineDate);//设置当前处理行的相关参数

            // Rows rejected by the special-field rules get no SQL, but their spec JSON maps are
            // not filled either.
            if (DMSpecialFeildImport.getInstance().isSkipLine(innerParam, globlaParams)) {
                continue;
            }

            DataModelImportPrepare.getInstance().putSpecJsonMaps(globlaParams, jsonCurLineDate, tableEntity);

            // Always false here; an overriding subclass can use it to drop rows of tables whose
            // main table codes were changed.
            if (isNotNeedTable(innerParam, updateMainTableSet)) {
                continue;
            }
            fieldsLoop(sqlValues);// 字段循环
        }
        return sqlValues;
    }

    /**
     * 缓存主表id，用于刷缓存
     */
    private void cachePKId(JSONObject jsonCurLineDate, TableEntity tableEntity, List<Long> cachePkIds) {
        if (DataModelUtil.isMainTable(tableEntity.getTableName())) {
            // Long.parseLong throws NumberFormatException when the key value is missing or not
            // numeric, which aborts the whole table.
            cachePkIds.add(Long.parseLong(jsonCurLineDate.getString(tableEntity.getPkids().get(0))));
        }
    }

    /**
     * 设置当前处理行的相关参数
     */
    private void setCurrentLinePara(JSONObject jsonCurLineDate) {
        // The JSON is stored first because isUpdateSql reads it from the current line to look up
        // the row id.
        innerParam.getCurrentLine().setLineJsonObj(jsonCurLineDate);
        innerParam.getCurrentLine().setUpdate(isUpdateSql(innerParam.getCurrentLine()));
        // Resetting the skip flag and field part keeps values set while handling the previous row
        // from leaking into this one.
        innerParam.getCurrentLine().setSkip(false);
        innerParam.getCurrentLine().setFieldPart("");
    }

    /**
     * 字段循环
     */
    private void fieldsLoop(Map<String, List<Object[]>> sqlValues) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        if (currentLine == null || currentLine.getLineJsonObj() == null) {
            return;
        }
        // The source id of the row, read through the column name DataModelTransEnum gives for this
        // table; it keys all id-mapping lookups.
        Long id = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(currentLine.getLineJsonObj(), DataModelTransEnum.getFIDName(currentLine.getTableName()), currentLine.getTableEntity().getColumns()));
        // getDetailInfo both counts the row as add or update and says whether incremental mode
        // skips it entirely.
        if (getDetailInfo(id)) {
            return;
        }
        String tableName = currentLine.getTableEntity().getTableName();
        List<Object> valueLst = new ArrayList<>(currentLine.getTableEntity().getFields().size());
        boolean isMainTable = DataModelUtil.isMainTable(tableName);
        for (FieldInfo fieldInfo : currentLine.getTableEntity().getFields()) {
            String fieldName = fieldInfo.getFieldName();
            currentLine.setFieldName(fieldName);
            // Each field starts from its raw JSON string; the steps below replace it with a
            // mapped, converted or special value.
            currentLine.setValue(currentLine.getLineJsonObj().getString(fieldName));
            currentLine.setFieldPart("");
            Object field = null;
            // In update mode a field is dropped when the rules exclude it from updates, and a main
            // table's key column is always dropped because getSqlValues appends the target id
            // after all other values; in insert mode only the rules decide.
            if (currentLine.isUpdate() ?
                    !getFeildImportInstance().isUpdateField(innerParam, tableName, fieldName) || (isMainTable && currentLine.getTableEntity().getPkids().contains(fieldName)) :
                    !getFeildImportInstance().isInsertField(innerParam.getImportParam(), tableName, fieldName)) {
                continue;//跳过不需要更新或插入的字段，更新时还跳过主表id
            } else if (currentLine.getTableEntity().getPkids().contains(fieldName)) {//处理id主键
                // Key columns never keep the source value; a new target id is produced for the
                // row.
                field = DataModelImportGetNewValue.getInstance().update2NewPKID(globlaParams, innerParam);
                // Relations are recorded only for sub-tables, whose names differ from their main
                // table's.
                if (!innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase(innerParam.getCurrentLine().getTableName())) {
                    //需要维护单据id 关系实体上新增一个freledataid的关联单据id
                    if ("t_eb_mainsubmodel_rele".equals(tableName)) {
                        // The nested map is table, then column, then related entity, then old
                        // related id, then the new row ids; a rele row with FRELEDATAID 5 and new
                        // id 900 adds 900 under that entity's entry for 5.
                        Long freleid = currentLine.getLineJsonObj().getLong("FRELEDATAID");
                        String freletype = currentLine.getLineJsonObj().getString("FRELETYPE");
                        // A FRELETYPE that matches no enum value yields null, and nothing is
                        // recorded for that row.
                        MainSubModelEnum enumByNumber = MainSubModelEnum.getEnumByTree(freletype);
                        if (enumByNumber != null) {
                            Map<String, Map<String, Map<Long, Set<Long>>>> mainsubmodelReleMap = innerParam.getResult().getMainSubModelUpdateMap().computeIfAbsent("t_eb_mainsubmodel_rele", t -> new HashMap<>(16));
                            Map<String, Map<Long, Set<Long>>> reledataidFieldMap = mainsubmodelReleMap.computeIfAbsent("freledataid", t -> new HashMap<>(16));
                            Map<Long, Set<Long>> reledataid = reledataidFieldMap.computeIfAbsent(enumByNumber.getEntity(), t -> new HashMap<>(16));
                            Set<Long> longs = reledataid.computeIfAbsent(freleid, t -> new HashSet<>(16));
                            longs.add(IDUtils.toLong(field));
                        }
                    } else if ("t_eb_mainsubmodel_bizmode".equals(tableName)) {
                        Long fbasedataid = currentLine.getLineJsonObj().getLong("FBASEDATAID");
                        Map<String, Map<String, Map<Long, Set<Long>>>> mainsubmodelBizmode = innerParam.getResult().getMainSubModelUpdateMap().computeIfAbsent("t_eb_mainsubmodel_bizmode", t -> new HashMap<>(16));
                        Map<String, Map<Long, Set<Long>>> mainsubmodelBizmodeField = mainsubmodelBizmode.computeIfAbsent("fbasedataid", t -> new HashMap<>(16));
                        Map<Long, Set<Long>> basedataid = mainsubmodelBizmodeField.computeIfAbsent(DataModelTransEnum.bizmodel.getFormID(), t -> new HashMap<>(16));
                        Set<Long> longs = basedataid.computeIfAbsent(fbasedataid, t -> new HashSet<>(16));
                        longs.add(IDUtils.toLong(field));
                    }
                }
                // The sync log is recorded for both its sub-model and main-model columns, filed
                // under the model form, whether it is a main table or not.
                if (DataModelTransEnum.mainsubmodelsynclog.getTableName().equalsIgnoreCase(tableName)) {
                    Long fsubmodel = currentLine.getLineJsonObj().getLong("FSUBMODEL");
                    Long fmainmodel = currentLine.getLineJsonObj().getLong("FMAINMODEL");
                    Map<String, Map<String, Map<Long, Set<Long>>>> submodelsyncLog = innerParam.getResult().getMainSubModelUpdateMap().computeIfAbsent(DataModelTransEnum.mainsubmodelsynclog.getTableName(), t -> new HashMap<>(16));
                    Map<String, Map<Long, Set<Long>>> submodelField = submodelsyncLog.computeIfAbsent("fsubmodel", t -> new HashMap<>(16));
                    Map<Long, Set<Long>> subModel = submodelField.computeIfAbsent(DataModelTransEnum.model.getFormID(), t -> new HashMap<>(16));
                    Set<Long> subModelId = subModel.computeIfAbsent(fsubmodel, t -> new HashSet<>(16));
                    subModelId.add(IDUtils.toLong(field));

                    Map<String, Map<Long, Set<Long>>> mainmodelField = submodelsyncLog.computeIfAbsent("fmainmodel", t -> new HashMap<>(16));
                    Map<Long, Set<Long>> mainModel = mainmodelField.computeIfAbsent(DataModelTransEnum.model.getFormID(), t -> new HashMap<>(16));
                    Set<Long> mainModelId = mainModel.computeIfAbsent(fmainmodel, t -> new HashSet<>(16));
                    mainModelId.add(IDUtils.toLong(field));
                } else if (DataModelTransEnum.mainsubmodelbase.getTableName().equalsIgnoreCase(tableName)) {
                    // When the new id is empty, nothing is recorded and the loop moves on to the
                    // next field without adding a value for this one.
                    if (IDUtils.isEmptyLong(IDUtils.toLong(field))) {
                        continue;
                    }
                    Long fmainmodel = currentLine.getLineJsonObj().getLong("FMAINMODEL");
                    Map<String, Map<String, Map<Long, Set<Long>>>> mainsubmodelbase = innerParam.getResult().getMainSubModelUpdateMap().computeIfAbsent(DataModelTransEnum.mainsubmodelbase.getTableName(), t -> new HashMap<>(16));
                    Map<String, Map<Long, Set<Long>>> mainmodelField = mainsubmodelbase.computeIfAbsent("fmainmodel", t -> new HashMap<>(16));
                    Map<Long, Set<Long>> mainModel = mainmodelField.computeIfAbsent(DataModelTransEnum.model.getFormID(), t -> new HashMap<>(16));
                    Set<Long> mainModelId = mainModel.computeIfAbsent(fmainmodel, t -> new HashSet<>(16));
                    mainModelId.add(IDUtils.toLong(field));
                }
            } else {
                //更新时，处理主表或子表时关联主表或子表的id赋值，比如分录表关联表头id
                field = DataModelImportGetNewValue.getInstance().updated2TargetValue(DataModelConfig.getInstance().getSubTableRelateTables(), globlaParams, innerParam);
            }
            // Converts the mapped value to the column's type before the relation step, which reads
            // the current value.
            currentLine.setValue(DataModelUtil.getFieldByInfo(innerParam, currentLine, fieldInfo, field));
            //比如把多语言表的pk改为其主键所在单据对应的数据pk
            DataModelImportPrepareSpecial.getInstance().putSubTableRelate(DataModelConfig.getInstance().getSubTableRelateTables(), currentLine, globlaParams.getNeedUpdateNumberMap());
            //特殊字段处理
            currentLine.setValue(DataModelUtil.getFieldByInfo(innerParam, currentLine, fieldInfo, getSpecialValues(fieldInfo, innerParam)));
            // Values are appended in the table's field order, with skipped fields left out.
            valueLst.add(currentLine.getValue());
        }
        // A row flagged for skipping by any of the calls in the field loop produces no statement.
        if (innerParam.getCurrentLine().isSkip()) {
            return;
        }
        getSqlValues(id, sqlValues, valueLst);
    }

    /**
     * 当前行sql语句
     */
    private void getSqlValues(Long id, Map<String, List<Object[]>> sqlValues,
                              List<Object> valueLst) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        // Only main tables are updated; sub-table rows always go the delete-and-insert way.
        Boolean isMainTable = DataModelUtil.isMainTable(currentLine.getTableName());
        if (currentLine.isUpdate()) {
            if (isMainTable) {// 主表才修改
                // The target id mapped from the source id is appended last, after all updatable
                // field values.
                valueLst.add(globlaParams.getNeedUpdateNumberMap().get(currentLine.getTableName()).get(id));//修改id
                sqlValues.get("update").add(valueLst.toArray());
                DataModelLogUtil.doSizeLog(globlaParams, innerParam, currentLine, id, valueLst, "update");
            }
        } else {
            // The main table's source-to-target map gives the target header id for a sub-table
            // row.
            Map<Long, Long> entryMap = globlaParams.getNeedUpdateNumberMap().get(currentLine.getMainTableName());//通过id拿到对应的目标表头id
            // Example: a sub-table row with id 10 whose header maps to target 77 adds [77] to the
            // delete list; a missing or zero target means no existing header to clear. doSave runs
            // deletes before inserts, so old sub rows go before new ones arrive.
            if (!isMainTable && entryMap != null && entryMap.get(id) != null && entryMap.get(id).compareTo(0L) != 0) {
                sqlValues.get("delete").add(new Object[]{entryMap.get(id)});
                DataModelLogUtil.doSizeLog(globlaParams, innerParam, currentLine, id, valueLst, "delete");
            }
            if (DataModelTransEnum.viewmember.getTableName().equalsIgnoreCase(currentLine.getTableName())) {
                Map<String, Set<String>> dimensionVirtualViewMemberMap = globlaParams.getDimensionVirtualViewMemberMap();
                String importType = innerParam.getImportParam().getImportType();
                // Import type "3" and an empty virtual-member map turn the duplicate check off.
                if (!"3".equalsIgnoreCase(importType) && dimensionVirtualViewMemberMap.size() > 0) {
                    String fmembersource = currentLine.getLineJsonObj().getString("FMEMBERSOURCE");
                    String fnumber = currentLine.getLineJsonObj().getString("FNUMBER");
                    Long fdimension = currentLine.getLineJsonObj().getLong("FDIMENSIONID");
                    Map<String, Map<Long, String>> numberJsonMap = globlaParams.getNumberJsonMap();
                    String dimensionNumFromJson = "";
                    if (numberJsonMap != null) {
                        Map<Long, String> dimensionIdNumberMapFromJson = numberJsonMap.get(DataModelTransEnum.dimension.getTableName());
                        if (dimensionIdNumberMapFromJson != null) {
                            // The dimension number comes from the source JSON's dimension
                            // id-to-number map; without that map the lookup keeps its default.
                            dimensionNumFromJson = dimensionIdNumberMapFromJson.get(fdimension);
                        }
                    }
                    // Only preset members are checked against numbers already present for the same
                    // dimension in the target.
                    if (MemberSourceEnum.PRESET.getIndex().equalsIgnoreCase(fmembersource)) {
                        Set<String> numbers = dimensionVirtualViewMemberMap.get(dimensionNumFromJson);
                        if (CollectionUtils.isNotEmpty(numbers) && numbers.contains(fnumber)) {
                            // A duplicate flags an error and switches the import to check-only,
                            // then returns so the row is never added to the insert list.
                            innerParam.getResult().setHasErrorData(true);
                            // 设置只校验不导入
                            innerParam.getImportParam().setOnlyCheckDataValiad(true);
                            innerParam.getResult().getTipInfosMust().add(ResManager.loadResFormat("虚拟成员“%1”在目标体系中已存在，不允许新增，相同维度下不同的视图不允许存在相同编码的虚拟成员，请检查。",
                                    "DataModelImportJsonService_001", "epm-eb-formplugin", fnumber));
                            return;
                        }
                    }
                }
            }
            // Main-table rows not in update mode, and every sub-table row that passes the checks,
            // become inserts.
            sqlValues.get("insert").add(valueLst.toArray());
            DataModelLogUtil.doSizeLog(globlaParams, innerParam, currentLine, id, valueLst, "insert");
        }
    }

    /**
     * The argument is cast to JSONArray, so any other type throws ClassCastException.
     */
    private Boolean isNullObject(Object data) {
        JSONArray jsonArr = (JSONArray) data;
        return jsonArr == null || jsonArr.size() == 0;
    }

    /**
     * Returns false only in matching mode (target data exists) when the table is not updatable
     * there; every other case imports.
     */
    private boolean isUpdateModel(Boolean isExist, String table) {
        if (isExist && !DMSpecialFeildImport.getInstance().isUpdateTable(table)) {
            //匹配模式
            return false;
        }
        return true;
    }

    /**
     * Only main-table ids are collected, so sub-table-only imports skip eviction.
     */
    private void updateCache(String mainTableThisTime, List<Long> cachePkIds) {
        if (cachePkIds.size() == 0) {
            return;
        }
        // The form id comes from the main table name, so evicting a sub-table's import clears the
        // owning form's cached entities.
        String formid = DataModelTransEnum.getFormIDByTableName(mainTableThisTime);
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(formid));
        cacheManager.removeByPrimaryKey(new Object[]{cachePkIds});//更新缓存
        // After removing the listed keys, the whole business-data cache for that entity type is
        // cleared as well.
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(formid));
    }


    /**
     * Runs the statement lists built by linesLoop against the statement texts from iniSqlStrs,
     * matched by the same delete, insert and update keys.
     */
    public void doSave(String table, JSONArray jsonCurTableAllDatas, Map<String, String> sqlStrs, Map<String, List<Object[]>> sqlValues) {
        // The before-save hook can still change statement texts or values for this table.
        DMSpecialFeildImport.getInstance().beforeSave(table, sqlStrs, sqlValues);

        DataModelUtil.doLog("import_From_before_doSave:" + table, log);
        // Order matters: deletes clear sub-table rows of existing headers before inserts write
        // their replacements, and updates run last.
        doSaveBatch(sqlStrs.get("delete"), sqlValues.get("delete"));
        doSaveBatch(sqlStrs.get("insert"), sqlValues.get("insert"));
        doSaveBatch(sqlStrs.get("update"), sqlValues.get("update"));
        // Rows of main tables recorded as erroneous are removed after the writes, before the
        // after-save hook runs.
        DMDataCheckFile.getInstance().doDelErrMainTableDatas(innerParam, globlaParams);
        DMSpecialFeildImport.getInstance().afterSave(table, jsonCurTableAllDatas, innerParam, globlaParams);
        DataModelUtil.doLog("import_From_after_doSave:" + table, log);
    }

    /**
     * 批量执行
     */
    public void doSaveBatch(String sql, List<Object[]> sqlList) {
        // An empty list or a missing statement means nothing to execute for that kind.
        if (CollectionUtils.isEmpty(sqlList) || StringUtils.isEmpty(sql)) {
            return;
        }
        if (sqlList.size() > 0 && !sqlList.isEmpty()) {

            // A batch size of zero from the import parameters means the default of 6000 rows per
            // call.
            int fetchSize = innerParam.getImportParam().getSqlBatch() == 0 ? 6000 : innerParam.getImportParam().getSqlBatch();
            //分批执行
            for (int pos = 0; pos <= sqlList.size(); ) {

                if (fetchSize <= 0) {
                    break;
                }
                // The last batch shrinks to what is left: 13000 rows with size 6000 run 0-6000,
                // 6000-12000 and 12000-13000; at pos 13000 the size drops to 0 and the next pass
                // breaks.
                if (fetchSize > sqlList.size() - pos) {
                    fetchSize = sqlList.size() - pos;
                }
                if (fetchSize > 0) {
                    // Each batch runs through the budgeting database route as one JDBC batch.
                    DB.executeBatch(BgFormConstant.DBROUTE, sql, sqlList.subList(pos, pos + fetchSize));
                }
                // update index
                pos += fetchSize;
            }
        }

    }


    /**
     * Returns true when the row must produce no SQL; for main tables it first counts the row as
     * added or updated in the result.
     */
    private boolean getDetailInfo(Long id) {
        String importType = innerParam.getImportParam().getImportType();
        String tableName = innerParam.getCurrentLine().getTableName();
        Boolean isMainTable = DataModelUtil.isMainTable(tableName);
        if (isMainTable) {
            if (innerParam.getCurrentLine().isUpdate()) {
                // Incremental-only mode leaves existing main-table rows alone and remembers their
                // ids so their sub-table rows are skipped too.
                if ("2".equals(importType)) {//仅增量导入
                    // 修改
                    List<Long> list = notNeedUpdateFidMap.get(tableName);
                    if (list == null) {
                        list = new ArrayList<>(16);
                        notNeedUpdateFidMap.put(tableName, list);
                    }
                    list.add(id);
                    return true;
                }
                // Counts per table feed the import result summary; skipped rows are not counted.
                detailMapAddValue(innerParam.getResult().getUpdateMap(), tableName);
            } else {
                detailMapAddValue(innerParam.getResult().getAddMap(), tableName);
            }
        }
        // A sub-table row is skipped only when its id matches a skipped header id, which holds
        // only where the sub-table's id column carries the header id.
        if (!isMainTable && "2".equals(importType)) {// 仅增量导入
            // 不修改
            List<Long> list = notNeedUpdateFidMap.get(innerParam.getCurrentLine().getMainTableName());
            if (list != null && list.contains(id)) {
                // Even a skipped row records its relation mapping so that later rows can still
                // resolve it.
                putSubTableRelate();
                return true;
            }
        }
        return false;
    }

    /**
     * Only tables listed in the sub-table relation config are handled; the related column's JSON
     * value becomes the current value before the mapping is stored.
     */
    private void putSubTableRelate() {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Map<String, String> languageChild = DataModelConfig.getInstance().getSubTableRelateTables();
        if (languageChild.containsKey(currentLine.getTableName())) {
            currentLine.setValue(currentLine.getLineJsonObj().getString(languageChild.get(currentLine.getTableName())));
            DataModelImportPrepareSpecial.getInstance().putSubTableRelate(languageChild, currentLine, globlaParams.getNeedUpdateNumberMap());
        }
    }

    /**
     * 统计存在内码的行
     */
    private void detailMapAddValue(Map<String, Integer> map, String tableName) {
        // Increments the table's counter: absent becomes 1, 1 becomes 2.
        Integer count = map.get(tableName);
        if (count != null) {
            count++;
            map.put(tableName, count);
        } else {
            map.put(tableName, 1);
        }
    }

    /**
     * Update mode needs both a non-empty id map for this table and a main table; any other case
     * inserts.
     */
    private boolean isUpdateSql(DataModelCurrentLine currentLine) {
        Map<Long, Long> targetValueMap = globlaParams.getNeedUpdateNumberMap().get(currentLine.getTableName());
        if (targetValueMap == null || targetValueMap.size() == 0) {
            return false;
        } else if (!DataModelUtil.isMainTable(currentLine.getTableName())) {
            return false;
        }
        Set<String> columnNames = currentLine.getTableEntity().getColumns();
        String tableName = currentLine.getTableName();
        Long id = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(currentLine.getLineJsonObj(), DataModelTransEnum.getFIDName(tableName), columnNames));
        // Analysis canvases decide by a model-id comparison instead of the id map.
        if ("t_eb_analysiscanvas".equalsIgnoreCase(tableName)) {//分析画布
            return DMSpecialFieldExecAnalysisCanvas.getInstance().checkSameModelId(innerParam);
        }else if (DataModelUtil.isMainTable(tableName) && targetValueMap.get(id) != null) {
            return true;
        }
        return false;
    }


    /**
     * Starts from the current value and rewrites date, effective-date and user columns; any other
     * column keeps its value.
     */
    protected Object getSpecialValues(FieldInfo fieldInfo, DataModelInnerParam innerParam) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Object returnObject = currentLine.getValue();
        String field = currentLine.getFieldName();
        String table = currentLine.getTableName();

        //目标库的date类型字段，而给的值不是date类型
        if (fieldInfo.getDataType().startsWith("timestamp") && !DataModelConfig.changeDateFields.contains(field.toUpperCase(Locale.getDefault())) &&
                !DataModelConfig.defaultDateFields.contains(field.toUpperCase(Locale.getDefault()))) {
            // Timestamp columns outside both date lists get null instead of the source text.
            returnObject = null;
        }
        // Change-time columns get the current time, except in the currency conversion list, where
        // only FENDMODIFYTIME is rewritten: null when empty, otherwise parsed from the JSON.
        if (DataModelConfig.changeDateFields.contains(field.toUpperCase())) {//更改时间
            if (!"t_eb_currencyconvertlist".equalsIgnoreCase(table)) {
                returnObject = getCurrentTime();
            }
            if ("t_eb_currencyconvertlist".equalsIgnoreCase(table) && "FENDMODIFYTIME".equalsIgnoreCase(field) && (currentLine.getValue() == null || currentLine.getValue().toString().isEmpty())) {
                returnObject = null;
            }
            if ("t_eb_currencyconvertlist".equalsIgnoreCase(table) && "FENDMODIFYTIME".equalsIgnoreCase(field) && currentLine.getValue() != null && !currentLine.getValue().toString().isEmpty()) {
                returnObject = strToDate(currentLine.getLineJsonObj().getString(field));
            }
        } else if (DataModelConfig.defaultDateFields.contains(field.toUpperCase())) {//创建时间
            // Creation-time columns are parsed when non-empty and the table has no special-form
            // entry or that entry lists the column; an empty value becomes null.
            if (currentLine.getValue() != null && StringUtils.isNotEmpty(currentLine.getValue().toString())) {
                Set<String> entrySet = DataModelConfig.getInstance().getSpeicalFormId().get(table);
                if (entrySet == null || (entrySet != null && entrySet.contains(field))) {
                    returnObject = strToDate(currentLine.getValue().toString());
                }
            } else {
                returnObject = null;
            }
        }
        // 生效日期、失效日期使用json里面的
        if (DataModelConfig.getInstance().getSpeicalFormId().containsKey(table) && ("FEFFDATE".equalsIgnoreCase(field) || "FEXPDATE".equalsIgnoreCase(field))) {
            // For special-form tables, effective and expiry dates keep the JSON string unparsed,
            // overriding the rules above.
            returnObject = currentLine.getLineJsonObj().getString(field);
        }
        if (DataModelConfig.defaultUserFields.contains(field.toUpperCase()) &&
                (!"t_eb_currencyconvertlist".equalsIgnoreCase(table) || ("t_eb_currencyconvertlist".equalsIgnoreCase(table) && "FENDMODIFIER".equalsIgnoreCase(field) && currentLine.getValue() != null && !currentLine.getValue().toString().equalsIgnoreCase("0")))) {
            // User columns become the importing user; in the currency conversion list this applies
            // only to FENDMODIFIER when its value is not "0".
            returnObject = getUserId();
        }
        return returnObject;
    }

    private Date getCurrentTime() {
        // Both dates and times written by the import use the server clock at the moment each field
        // is processed.
        return Convert.toDate(System.currentTimeMillis());
    }

    /**
     * Accepts either epoch milliseconds or the pattern yyyy-MM-dd HH:mm:ss; a new formatter per
     * call avoids sharing the non-thread-safe SimpleDateFormat.
     */
    private Date strToDate(String str) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        Long time = null;
        try {
            try {
                // A numeric string such as 1000 is read directly as milliseconds; anything else
                // falls through to the pattern.
                time = Long.parseLong(str);
            } catch (NumberFormatException e) {
                time = format.parse(str).getTime();
            }
            date = Convert.toDate(time);
        } catch (ParseException e) {
            // A string matching neither form is logged and rethrown as a business exception,
            // stopping the import.
            DataModelUtil.doLog("import_From_strToDate:" + str, log);
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        return date;
    }

    /**
     * Protected so that subclasses can supply another user id for user columns.
     */
    protected Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * Protected hook that never skips here; subclasses can override it using the set of main
     * tables whose codes were changed.
     */
    protected boolean isNotNeedTable(DataModelInnerParam innerParam, Set<String> updateMainTableSet) {
        return false;
    }

    /**
     * Overridable so that subclasses can build statement texts with another SQL builder.
     */
    protected DataModelImportSql getImportSqlInstance() {
        return DataModelImportSql.getInstance();
    }

    /**
     * Overridable source of the field rules used to choose update and insert columns.
     */
    protected DMSpecialFeildImport getFeildImportInstance() {
        return DMSpecialFeildImport.getInstance();
    }
}

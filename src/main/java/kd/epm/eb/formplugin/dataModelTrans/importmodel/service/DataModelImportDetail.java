package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelMetaDataFields;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

/**
 * Imports the model file of an import param table by table: reads the JSON (form id, then table name,
 * then rows), prepares the comparison of the file with the target model (numbers and ids that already
 * exist there), works out the new ids of every form's main table, and then writes each form's tables,
 * the main table first, in the transport order of the forms (the model, its dimensions, then the rest).
 */
public class DataModelImportDetail {

    private static final Log log = LogFactory.getLog(DataModelImportDetail.class);

    public DataModelImportDetail() {
    }

    /**
     * Runs the whole import of one param. When the file reads as null or empty, nothing is written
     * and an empty result is returned.
     */
    public DataModelImportResult importDataLoop(DataModelImportParam importParam) {
        DataModelImportResult result = new DataModelImportResult();
        JSONObject allJsonObject = DataModelReadJsonFile.getInstance().readJsonFile(importParam, null);
        if (allJsonObject == null || allJsonObject.isEmpty()) {
            return result;
        }
        List<String> formIds = getFormIds(allJsonObject);
        // Read below by lower-case table name. When two forms give an entity for the same table,
        // the later putAll overwrites the earlier one.
        Map<String, TableEntity> tableEntitys = new HashMap<>(16);
        for (String formId : formIds) {
            tableEntitys.putAll(DataModelImportPrepare.getInstance().getTableEntitys(allJsonObject.getJSONObject(formId)));
        }
        DataModelUtil.doLog("import_From_before_prepareData", log);
        // Runs after every form's entities are collected, because preparation compares all tables
        // of the file with the target model.
        DataModelGlobalParam globalParams = DataModelImportPrepare.getInstance().prepareData(importParam, allJsonObject, tableEntitys);
        // the new ids of every main table are known before any row refers to them
        for (String formId : formIds) {
            DataModelImportPrepare.getInstance().preparePKIDData(importParam, formId, allJsonObject.getJSONObject(formId), globalParams, tableEntitys);
        }
        // a new model is created with the id it is imported as (the file's id, DataModelImportBillPlugin), which the rest of the import reads
        if (!importParam.isExist() && importParam.getFromModelID() != null && globalParams.getNeedUpdatePKIDMap().get(DataModelTransEnum.model.getTableName()) != null) {
            globalParams.getNeedUpdatePKIDMap().get(DataModelTransEnum.model.getTableName()).put(importParam.getFromModelID(), importParam.getToModelID());
        }
        DataModelInnerParam innerParam = new DataModelInnerParam(importParam, result);
        // one service for all tables, so the main rows an incremental import skips are known to their sub-tables
        DataModelImportJsonService jsonService = new DataModelImportJsonService(innerParam);
        for (String formId : formIds) {
            JSONObject formDatas = allJsonObject.getJSONObject(formId);
            // Null for a form the transport order does not know. Each of its tables then counts as
            // its own main table.
            String mainTableName = DataModelTransEnum.getTableNameByFormID(formId);
            for (String table : getTables(formDatas, mainTableName)) {
                JSONArray tableDatas = formDatas.getJSONArray(table);
                TableEntity tableEntity = tableEntitys.get(table.toLowerCase());
                // A table with no row array or no metadata is skipped without a tip.
                if (tableDatas == null || tableEntity == null) {
                    continue;
                }
                DataModelCurrentLine currentLine = new DataModelCurrentLine();
                currentLine.setFormID(formId);
                currentLine.setTableName(table.toLowerCase());
                currentLine.setMainTableName(mainTableName == null ? table.toLowerCase() : mainTableName.toLowerCase());
                currentLine.setTableEntity(tableEntity);
                // Stored under the lower-case name, so the writer must look it up in lower case.
                currentLine.getFieldAndTypeMap().put(table.toLowerCase(), getReferenceFields(formId, table.toLowerCase(), mainTableName));
                innerParam.setCurrentLine(currentLine);
                DataModelUtil.doLog("import_From_table:" + table, log);
                jsonService.importDataSingleTable(globalParams, tableDatas);
            }
        }
        return result;
    }

    /** The forms of the file in transport order; forms the order does not know come last. */
    private List<String> getFormIds(JSONObject allJsonObject) {
        // Keeps first-seen order and drops duplicates, so known forms stay in transport order and
        // the second loop only appends the rest. For example, a file with c, a, x under the order
        // a, b, c gives a, c, x.
        Set<String> formIds = new LinkedHashSet<>(16);
        for (String formId : DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode())) {
            // Only object values are forms; arrays and plain values in the file are skipped.
            if (allJsonObject.get(formId) instanceof JSONObject) {
                formIds.add(formId);
            }
        }
        for (Map.Entry<String, Object> entry : allJsonObject.entrySet()) {
            if (entry.getValue() instanceof JSONObject) {
                formIds.add(entry.getKey());
            }
        }
        return new ArrayList<>(formIds);
    }

    /** The main table of the form first, then its other tables in file order. */
    private List<String> getTables(JSONObject formDatas, String mainTableName) {
        // A copy is reordered while the key set is read, so the iteration sees no change. For
        // example, keys t_sub, t_main with main table t_main give t_main, t_sub.
        List<String> tables = new ArrayList<>(formDatas.keySet());
        for (String table : formDatas.keySet()) {
            // A null main table name matches nothing, so the file order is kept.
            if (table.equalsIgnoreCase(mainTableName)) {
                tables.remove(table);
                tables.add(0, table);
            }
        }
        return tables;
    }

    /**
     * The columns of the table that refer to another transported table, and that table: the
     * column that ties the rows to their model refers to the model, a member's (view's, view member's) dimension and parent to
     * the dimensions and to its own table, a view member's view to the views, and a main table's base-data fields to the tables of their forms.
     */
    private Map<String, String> getReferenceFields(String formId, String table, String mainTableName) {
        // Base fields go in first, so the model, dimension, parent and view columns put below
        // overwrite a base field of the same name.
        Map<String, String> fields = new HashMap<>(16);
        if (table.equalsIgnoreCase(mainTableName)) {
            fields.putAll(DataModelMetaDataFields.getInstance().getBaseFieldByFormID(formId, null));
        }
        String modelTable = DataModelTransEnum.model.getTableName();
        // Only tables the transport enum knows have a model column.
        String modelField = DataModelTransEnum.getEnumByTableName(table) == null ? null : DataModelTransEnum.getModelFilterNameByTableName(table);
        // The model table gets no reference to itself.
        if (StringUtils.isNotEmpty(modelField) && !table.equalsIgnoreCase(modelTable)) {
            // Locale.ROOT keeps the upper-casing independent of the default locale, where a
            // Turkish locale would change 'i'.
            fields.put(modelField.toUpperCase(Locale.ROOT), modelTable);
        }
        // The name passed in here is already lower case.
        if (kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig.membertable.contains(table)) { // a member's dimension and parent member
            fields.put("FDIMENSIONID", DataModelTransEnum.dimension.getTableName());
            // The parent refers to the member's own table, so parent ids are mapped through that
            // table's new ids.
            fields.put("FPARENTID", table);
        }
        String viewTable = DataModelTransEnum.dimensionview.getTableName();
        if (table.equalsIgnoreCase(viewTable) || table.equalsIgnoreCase(DataModelTransEnum.viewmember.getTableName())) { // a view's (view member's) dimension and parent
            fields.put("FDIMENSIONID", DataModelTransEnum.dimension.getTableName());
            fields.put("FPARENTID", table);
            // A view itself has no FVIEWID mapping; only view members refer to views.
            if (!table.equalsIgnoreCase(viewTable)) { // and a view member's view
                fields.put("FVIEWID", viewTable);
            }
        }
        return fields;
    }
}

/*
 * Holds the state of the table being imported and of its current row and field. Before each table
 * is handed to the JSON import service, DataModelImportDetail fills in the form id, the lowercase
 * table and main-table names, the table description and the table's reference columns. The other
 * fields (row object, field name, field part, value, and the update and skip flags) are plain
 * holders with no logic of their own.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;

public class DataModelCurrentLine {

    private String tableName;

    /**
     * Lowercase main table of the form. For a form with no known main table, DataModelImportDetail
     * sets it to the table's own name, so it is never left null there.
     */
    private String mainTableName;

    private JSONObject lineJsonObj;

    private TableEntity tableEntity;

    private String fieldName;

    private boolean update;

    private Object value;

    /**
     * Keyed by lowercase table name; each value maps a column that refers to another transported
     * table to that table's name, for example FDIMENSIONID to the dimension table. It is created
     * with the instance and has no setter, so callers add to it through the getter.
     */
    private Map<String, Map<String, String>> fieldAndTypeMap = new java.util.HashMap<>();

    private boolean skip;

    private String fieldPart;

    private String formID;

    public String getTableName() {
        return tableName;
    }

    public String getMainTableName() {
        return mainTableName;
    }

    public JSONObject getLineJsonObj() {
        return lineJsonObj;
    }

    public TableEntity getTableEntity() {
        return tableEntity;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isUpdate() {
        return update;
    }

    public Object getValue() {
        return value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Map<String, Map<String, String>> getFieldAndTypeMap() {
        return fieldAndTypeMap;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public void setLineJsonObj(JSONObject jsonCurLineDate) {
        this.lineJsonObj = jsonCurLineDate;
    }

    public void setUpdate(boolean updateSql) {
        this.update = updateSql;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setFieldPart(String number) {
        this.fieldPart = number;
    }

    public String getFormID() {
        return formID;
    }

    public String getFieldPart() {
        return fieldPart;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setMainTableName(String mainTableName) {
        this.mainTableName = mainTableName;
    }

    public void setTableEntity(TableEntity tableEntity) {
        this.tableEntity = tableEntity;
    }

    public void setFormID(String formID) {
        this.formID = formID;
    }
}

/*
 * Declares the hooks a table-specific import handler can answer, each with a default that
 * declines: no primary key, no insert or update field, no special map, no special handling, no
 * skipped line, no new id and no update table. The two save hooks do nothing by default. An
 * implementation overrides only the hooks its tables need and inherits the rest.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public interface IDMSpeicalFieldImportInterFace {

    /**
     * Null means this handler gives no primary key for the current line.
     */
    default Long getPkID(DataModelInnerParam innerParam) {
        return null;
    }

    /**
     * False for every table and field unless an implementation answers otherwise.
     */
    default boolean isUpdateField(DataModelInnerParam innerParam, String tableName, String fieldName) {
        return false;
    }

    default boolean isInsertField(DataModelImportParam importParam, String tableName, String fieldName) {
        return false;
    }

    default List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        return null;
    }

    default boolean getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        return false;
    }

    /**
     * The default leaves the statement and value maps as they are.
     */
    default void beforeSave(String table, Map<String, String> sqlStrs, Map<String, List<Object[]>> sqlValues) {
    }

    default void afterSave(String table, JSONArray jsonCurTableAllDatas, DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }

    default boolean isUpdateTable(String tableName) {
        return false;
    }

    /**
     * By default no line is skipped.
     */
    default boolean isSkipLine(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        return false;
    }

    default Long getNewID(DataModelInnerParam innerParam, String value, String tableName, DataModelGlobalParam globlaParams) {
        return null;
    }
}

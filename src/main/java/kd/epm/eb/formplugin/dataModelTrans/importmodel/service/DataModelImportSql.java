package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.db.FieldInfo;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

/**
 * The SQL of one table of an import: "insert", "update" and "delete" statements, with the value rows
 * that the line loop collects under the same keys. The columns of the insert and update statements
 * are the table's fields in the order the line loop adds their values, with the same fields left out.
 */
public class DataModelImportSql {

    /**
     * The class has no fields besides this instance, since each call builds new maps, so one
     * shared instance serves every table and caller.
     */
    private static final DataModelImportSql INSTANCE = new DataModelImportSql();

    public static DataModelImportSql getInstance() {
        return INSTANCE;
    }

    /** Empty value lists for the delete, insert and update statements. */
    public Map<String, List<Object[]>> iniSqlValues() {
        // The keys are the same as those of iniSqlStrs, so the value rows collected under a key
        // bind to the statement under the same key.
        Map<String, List<Object[]>> sqlValues = new HashMap<>(4);
        sqlValues.put("delete", new ArrayList<>(16));
        sqlValues.put("insert", new ArrayList<>(16));
        sqlValues.put("update", new ArrayList<>(16));
        return sqlValues;
    }

    /**
     * The statements of the current table: insert of the insertable fields; for a main table the
     * update of the updatable fields but its own keys, by its id; for a sub table the delete of the
     * rows under a header id.
     */
    public Map<String, String> iniSqlStrs(JSONArray jsonCurTableAllDatas, Map subTableRelateTables, DataModelInnerParam innerParam) {
        Map<String, String> sqlStrs = new HashMap<>(4);
        TableEntity tableEntity = innerParam.getCurrentLine().getTableEntity();
        String tableName = tableEntity.getTableName();
        // This decides which statement a table gets besides insert: a main table gets update,
        // never delete; a sub table gets delete, never update.
        boolean isMainTable = DataModelUtil.isMainTable(tableName);
        String fid = DataModelTransEnum.getFIDName(tableName);
        List<String> insertFields = new ArrayList<>(tableEntity.getFields().size());
        List<String> updateFields = new ArrayList<>(tableEntity.getFields().size());
        for (FieldInfo fieldInfo : tableEntity.getFields()) {
            String fieldName = fieldInfo.getFieldName();
            if (DMSpecialFeildImport.getInstance().isInsertField(innerParam.getImportParam(), tableName, fieldName)) {
                insertFields.add(fieldName);
            }
            // A main table's key columns stay out of the set list, because the row is found by its
            // id. For example, with updatable fid, fnumber and fname and key fid, the statement is
            // "update t set fnumber = ?, fname = ? where fid = ?". Each value row then holds
            // fnumber, fname, and last the id.
            if (DMSpecialFeildImport.getInstance().isUpdateField(innerParam, tableName, fieldName)
                    && !(isMainTable && tableEntity.getPkids().contains(fieldName))) {
                updateFields.add(fieldName + " = ?");
            }
        }
        // With no insertable field there is no "insert" key at all, so callers must read a missing
        // key as no statement.
        if (!insertFields.isEmpty()) {
            // There is one placeholder per column; three fields give "values (?, ?, ?)".
            sqlStrs.put("insert", "insert into " + tableName + " (" + String.join(", ", insertFields) + ") values ("
                    + String.join(", ", java.util.Collections.nCopies(insertFields.size(), "?")) + ")");
        }
        if (isMainTable && !updateFields.isEmpty()) {
            sqlStrs.put("update", "update " + tableName + " set " + String.join(", ", updateFields) + " where " + fid + " = ?");
        }
        if (!isMainTable) {
            sqlStrs.put("delete", "delete from " + tableName + " where " + fid + " = ?");
        }
        return sqlStrs;
    }
}

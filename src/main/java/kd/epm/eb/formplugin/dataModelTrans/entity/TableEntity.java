/*
 * Describes one database table for an import: its name, column names, primary key columns and
 * field info. DataModelImportDetail looks these up by lowercase table name and skips any table in
 * the file that has none.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.List;
import java.util.Set;
import kd.bos.db.FieldInfo;

public class TableEntity {

    private String tableName;

    private Set<String> columns = new java.util.HashSet<>();

    /**
     * A list, so key columns keep their order, unlike the column set. Every setter replaces the
     * collection with the caller's own.
     */
    private List<String> pkids = new java.util.ArrayList<>();

    private List<FieldInfo> fields = new java.util.ArrayList<>();

    public TableEntity() {
    }

    public String getTableName() {
        return tableName;
    }

    public Set<String> getColumns() {
        return columns;
    }

    public List<String> getPkids() {
        return pkids;
    }

    public void setPkids(List<String> pkids) {
        this.pkids = pkids;
    }

    public void setTableName(String table) {
        this.tableName = table;
    }

    public void setColumns(Set<String> columnNameReturn) {
        this.columns = columnNameReturn;
    }

    public void setFields(List<FieldInfo> fieldInfoReturn) {
        this.fields = fieldInfoReturn;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }
}

package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.List;
import java.util.Set;
import kd.bos.db.FieldInfo;

public class TableEntity {

    public TableEntity() {
    }

    public String getTableName() {
        return null;
    }

    public Set<String> getColumns() {
        return null;
    }

    public Object getPkids() {
        return null;
    }

    public void setPkids(List pkids) {
    }

    public void setTableName(String table) {
    }

    public void setColumns(Set columnNameReturn) {
    }

    public void setFields(List fieldInfoReturn) {
    }

    public List<FieldInfo> getFields() {
        return null;
    }
}

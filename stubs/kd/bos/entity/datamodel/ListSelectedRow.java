// Stand-in, not the real class: a selected list row; it keeps its primary key, entry primary key, name, number and data map.
package kd.bos.entity.datamodel;

import java.util.Map;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private String name;
    private String number;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object id) {
        this.primaryKeyValue = id;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    private final java.util.Map<String, Object> dataMap = new java.util.HashMap<>();

    public java.util.Map<String, Object> getDataMap() {
        return dataMap;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * This always gives null, whereas the platform's row carries the record's bill status.
     */
    public String getBillStatus() {
        return null;
    }

    public void setPrimaryKeyValue(Object id) {
        this.primaryKeyValue = id;
    }

    public boolean isPkLongType() {
        return primaryKeyValue instanceof Long;
    }

    public void setDataMap(Map dataMap) {
        this.dataMap.clear();
        if (dataMap != null) {
            this.dataMap.putAll(dataMap);
        }
    }

    public void setName(Object string) {
        this.name = string == null ? null : string.toString();
    }

    public void setNumber(Object string) {
        this.number = string == null ? null : string.toString();
    }

    private Object entryPrimaryKeyValue;

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    /**
     * This always gives 0, whereas the platform's row gives its index in the list.
     */
    public int getRowKey() {
        return 0;
    }
}

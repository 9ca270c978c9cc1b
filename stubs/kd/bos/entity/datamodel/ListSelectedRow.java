// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel;

import java.util.Map;

public class ListSelectedRow {

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object id) {
    }

    public Object getPrimaryKeyValue() {
        return null;
    }

    public java.util.Map<String, Object> getDataMap() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getBillStatus() {
        return null;
    }

    public void setPrimaryKeyValue(Object id) {
    }

    public boolean isPkLongType() {
        return false;
    }

    public void setDataMap(Map dataMap) {
    }

    public void setName(Object string) {
    }

    public void setNumber(Object string) {
    }

    public Object getEntryPrimaryKeyValue() {
        return null;
    }

    public int getRowKey() {
        return 0;
    }
}

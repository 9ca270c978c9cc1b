// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.List;
import java.util.Set;

public class ApplyBillEntityData {

    public ApplyBillEntityData() {
    }

    public java.util.Set<String> getBaseDataKeys() {
        return null;
    }

    public java.util.Set<String> getOtherDataKeys() {
        return null;
    }

    public Object getCellOtherData(int currentRowIndexOfCacheEntry, String key) {
        return null;
    }

    public Long getRowIbByIndex(int currentRowIndexOfCacheEntry) {
        return null;
    }

    public List<Boolean> getRowChanged() {
        return null;
    }

    public void setRowChanged(int i, boolean flag) {
    }

    public int getRowIndexByRowId(Object longValue) {
        return 0;
    }

    public void addCellBaseData(int value, String baseDataKey, EntityCellBaseData cellBaseDataNew) {
    }

    public void addRowId(int value, Long rowId) {
    }

    public void addCellOtherData(int newRowIndex, String key, Object data) {
    }

    public List<EntityCellBaseData> getListDataOfColumn(String baseEditKey) {
        return null;
    }

    public List<Long> getRowIds() {
        return null;
    }

    public List<Object> getOtherDataOfColumn(String name) {
        return null;
    }

    public void removeRow(int index, boolean flag) {
    }

    public EntityCellBaseData getCellBaseData(Object indexOnCache, Object orgColumnKey) {
        return null;
    }

    public void removeRowDataByRowIds(Set deledRowIds) {
    }
}

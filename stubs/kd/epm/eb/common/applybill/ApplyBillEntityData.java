// Stand-in, not the real class: only what this project calls, a plain data holder: the rows of an entry node by index, each
// with its row id, changed flag, members (base data) and other values by column key.
package kd.epm.eb.common.applybill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplyBillEntityData implements java.io.Serializable {

    private final Map<String, List<EntityCellBaseData>> baseData = new LinkedHashMap<>();
    private final Map<String, List<Object>> otherData = new LinkedHashMap<>();
    private final List<Long> rowIds = new ArrayList<>();
    private final List<Boolean> rowChanged = new ArrayList<>();

    public ApplyBillEntityData() {
    }

    /** Sets the value at the index of the list, which grows with nulls up to it. */
    private static <T> void put(List<T> list, int index, T value) {
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    private static <T> T at(List<T> list, int index) {
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    public java.util.Set<String> getBaseDataKeys() {
        return baseData.keySet();
    }

    public java.util.Set<String> getOtherDataKeys() {
        return otherData.keySet();
    }

    public Object getCellOtherData(int currentRowIndexOfCacheEntry, String key) {
        return at(otherData.get(key), currentRowIndexOfCacheEntry);
    }

    public Long getRowIbByIndex(int currentRowIndexOfCacheEntry) {
        return at(rowIds, currentRowIndexOfCacheEntry);
    }

    public List<Boolean> getRowChanged() {
        return rowChanged;
    }

    public void setRowChanged(int i, boolean changed) {
        put(rowChanged, i, changed);
    }

    public int getRowIndexByRowId(Object rowId) {
        return rowId == null ? -1 : rowIds.indexOf(Long.valueOf(rowId.toString()));
    }

    public void addCellBaseData(int value, String baseDataKey, EntityCellBaseData cellBaseDataNew) {
        put(baseData.computeIfAbsent(baseDataKey, k -> new ArrayList<>()), value, cellBaseDataNew);
    }

    public void addRowId(int value, Long rowId) {
        put(rowIds, value, rowId);
    }

    public void addCellOtherData(int newRowIndex, String key, Object data) {
        put(otherData.computeIfAbsent(key, k -> new ArrayList<>()), newRowIndex, data);
    }

    public List<EntityCellBaseData> getListDataOfColumn(String baseEditKey) {
        return baseData.get(baseEditKey);
    }

    public List<Long> getRowIds() {
        return rowIds;
    }

    public List<Object> getOtherDataOfColumn(String name) {
        return otherData.get(name);
    }

    public void removeRow(int index, boolean flag) {
        for (List<?> list : allLists()) {
            if (index < list.size()) {
                list.remove(index);
            }
        }
    }

    private List<List<?>> allLists() {
        List<List<?>> lists = new ArrayList<>(baseData.values());
        lists.addAll(otherData.values());
        lists.add(rowIds);
        lists.add(rowChanged);
        return lists;
    }

    public EntityCellBaseData getCellBaseData(Object indexOnCache, Object orgColumnKey) {
        return indexOnCache == null ? null : at(baseData.get(String.valueOf(orgColumnKey)), Integer.parseInt(indexOnCache.toString()));
    }

    public void removeRowDataByRowIds(Set deledRowIds) {
        for (int i = rowIds.size() - 1; i >= 0; i--) {
            if (deledRowIds != null && deledRowIds.contains(rowIds.get(i))) {
                removeRow(i, false);
            }
        }
    }
}

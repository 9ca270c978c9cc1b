// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the items added (getFilterItems, the
// host sets them on the report's filter fields); getDynamicObject, getLong, getString and getDynamicObjectCollection give the
// value of the item of that name (null where there is none; a record read as a long gives its id, an id read as a record the record).
package kd.bos.entity.report;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {

    public FilterInfo() {
    }

    private Object value(String name) {
        return items.stream().filter(i -> name.equals(i.getPropName())).map(FilterItemInfo::getValue).findFirst().orElse(null);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = value(key);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = value(key);
        return v instanceof DynamicObject ? (DynamicObject) v : kd.bos.runner.Store.recordOfId(v);
    }

    public String getString(String key) {
        Object v = value(key);
        return v == null ? null : String.valueOf(v);
    }

    private final List<FilterItemInfo> items = new java.util.ArrayList<>();

    public void addFilterItem(String property, Object value) {
        items.add(new FilterItemInfo(property, value));
    }

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    public Long getLong(String key) {
        Object v = value(key);
        v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return v == null || "".equals(v) ? null : v instanceof Number ? (Long) ((Number) v).longValue() : Long.valueOf(String.valueOf(v));
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the items added (getFilterItems, the
// host sets them on the report's filter fields).
package kd.bos.entity.report;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {

    public FilterInfo() {
    }

    public DynamicObjectCollection getDynamicObjectCollection(String string) {
        return null;
    }

    public DynamicObject getDynamicObject(String string) {
        return null;
    }

    public String getString(String string) {
        return null;
    }

    private final List<FilterItemInfo> items = new java.util.ArrayList<>();

    public void addFilterItem(String property, Object value) {
        items.add(new FilterItemInfo(property, value));
    }

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    public Long getLong(String string) {
        return null;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return null;
    }
}

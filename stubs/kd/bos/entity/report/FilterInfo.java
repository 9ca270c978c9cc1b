// Stand-in, not the real class: only what this project calls, with plain defaults.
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

    public void addFilterItem(String property, Object value) {
    }

    public Long getLong(String string) {
        return null;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return null;
    }
}

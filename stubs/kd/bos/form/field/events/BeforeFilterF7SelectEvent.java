// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field.events;

import java.util.List;
import java.util.Map;
import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {

    public String getFieldName() {
        return null;
    }

    public void setQfilters(List filters) {
    }

    /**
     * Gives null even after setQfilters here; the real event returns its filter list.
     */
    public List<QFilter> getQfilters() {
        return null;
    }

    public void addCustomParam(String key, Object specialApp) {
    }

    public Map getCustomParams() {
        return null;
    }

    public void setCancel(boolean cancel) {
    }

    public void setCustomQFilters(Object customQFilters) {
    }

    public String getRefEntityId() {
        return null;
    }

    public Object[] getSelectedIds() {
        return null;
    }

    public void setSelectedIds(Object[] selectedIds) {
    }

    public void addCustomQFilter(QFilter qFilter) {
    }
}

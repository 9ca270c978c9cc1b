// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.List;
import java.util.Map;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

/**
 * Every getter returns null, so callers get no filter data from this stub.
 */
public class SearchClickEvent {

    public FilterParameter getFilterParameter() {
        return null;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return null;
    }

    public List<QFilter> getFastQFilters() {
        return null;
    }

    public Object getFilterValue(String field) {
        return null;
    }

    public java.util.Map<String, java.util.List<java.util.Map<String, java.util.List<Object>>>> getFilterValues() {
        return null;
    }

    public List<Long> getSelectMainOrgIds() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps the current common filter and the
// filter values it is made with (the runner's search: event).
package kd.bos.form.events;

import java.util.List;
import java.util.Map;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {

    private Map<String, List<Object>> currentCommonFilter;
    private Map filterValues;

    public FilterContainerSearchClickArgs() {
    }

    public FilterContainerSearchClickArgs(Map<String, List<Object>> currentCommonFilter, Map filterValues) {
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public Object getFilterValue(String field) {
        return null;
    }

    public Map getFilterValues() {
        return filterValues;
    }

    public SearchClickEvent getSearchClickEvent() {
        return null;
    }

    public List<Long> getSelectMainOrgIds() {
        return null;
    }

    public QFilter getQFilter(String fieldName) {
        return null;
    }

    public kd.bos.entity.filter.FilterParameter getFilterParameter() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return null;
    }

    public Object getFilterValue(String field) {
        return null;
    }

    public Map getFilterValues() {
        return null;
    }

    public SearchClickEvent getSearchClickEvent() {
        return null;
    }

    public List<Long> getSelectMainOrgIds() {
        return null;
    }

    public QFilter getQFilter(String string) {
        return null;
    }

    public kd.bos.entity.filter.FilterParameter getFilterParameter() {
        return null;
    }
}

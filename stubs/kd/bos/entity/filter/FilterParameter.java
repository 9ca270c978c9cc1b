// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its filters.
package kd.bos.entity.filter;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class FilterParameter {

    private final List<QFilter> filters = new java.util.ArrayList<>();

    public FilterParameter(Object filter, String orderBy) {
        filters.addAll(kd.bos.runner.Store.filters(filter));
    }

    public FilterParameter() {
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    public void setFilter(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    public List<String> getSelectFields() {
        return null;
    }
}

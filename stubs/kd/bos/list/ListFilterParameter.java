// Stand-in, not the real class: keeps the list's filters (a list of QFilter, shown as the runner shows filters) and its order.
package kd.bos.list;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private List<QFilter> qFilters = new java.util.ArrayList<>();

    private String orderBy;

    public ListFilterParameter() {
    }

    public String toString() {
        return QFilter.runnerText(qFilters);
    }

    public ListFilterParameter(Object filters, Object order) {
        if (filters instanceof List) {
            setQFilters((List) filters);
        } else if (filters instanceof QFilter) {
            setFilter((QFilter) filters);
        }
        orderBy = (String) order;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setQFilters(List qFilters) {
        this.qFilters = new java.util.ArrayList<>(qFilters);
    }

    public void setFilter(QFilter qFilter) {
        this.qFilters = new java.util.ArrayList<>(java.util.Collections.singletonList(qFilter));
    }
}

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

    public ListFilterParameter(Object object, Object string) {
        if (object instanceof List) {
            setQFilters((List) object);
        } else if (object instanceof QFilter) {
            setFilter((QFilter) object);
        }
        orderBy = (String) string;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setOrderBy(String string) {
        this.orderBy = string;
    }

    public void setQFilters(List list) {
        this.qFilters = new java.util.ArrayList<>(list);
    }

    public void setFilter(QFilter qFilter) {
        this.qFilters = new java.util.ArrayList<>(java.util.Collections.singletonList(qFilter));
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    public ListFilterParameter() {
    }

    public ListFilterParameter(Object object, Object string) {
    }

    public List<QFilter> getQFilters() {
        return null;
    }

    public void setOrderBy(String string) {
    }

    public void setQFilters(List list) {
    }

    public void setFilter(QFilter qFilter) {
    }
}

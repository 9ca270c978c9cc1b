// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.filter;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class FilterParameter {

    public FilterParameter(Object filter, String string) {
    }

    public FilterParameter() {
    }

    public List<QFilter> getQFilters() {
        return null;
    }

    public void setFilter(QFilter filter) {
    }

    public List<String> getSelectFields() {
        return null;
    }
}

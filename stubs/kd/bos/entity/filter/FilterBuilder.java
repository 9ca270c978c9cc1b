// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    public FilterBuilder() {
    }

    public FilterBuilder(Object mainEntityType, Object filterCondition) {
    }

    public void buildFilter() {
    }

    public QFilter getQFilter() {
        return null;
    }

    public FilterObject getFilterObject() {
        return null;
    }
}

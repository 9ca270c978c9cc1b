// Stand-in, not the real class: only what this project calls; buildFilter: the condition's rows, each a QFilter of its field,
// compare type and first value (typed as a data file's value), joined with and.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    public FilterBuilder() {
    }

    private Object condition;
    private QFilter filter;

    public FilterBuilder(Object mainEntityType, Object filterCondition) {
        condition = filterCondition;
    }

    public void buildFilter() {
        if (condition instanceof FilterCondition) {
            for (SimpleFilterRow row : ((FilterCondition) condition).getFilterRow()) {
                Object value = row.getValue().isEmpty() ? null : kd.bos.runner.Store.parseValue(row.getValue().get(0).getValue());
                filter = filter == null ? new QFilter(row.getFieldName(), row.getCompareType(), value) : filter.and(row.getFieldName(), row.getCompareType(), value);
            }
        }
    }

    public QFilter getQFilter() {
        return filter;
    }

    public FilterObject getFilterObject() {
        return null;
    }
}

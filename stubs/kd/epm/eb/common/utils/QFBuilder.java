// Stand-in, not the real class: a list of QFilter conditions, joined with "and" (or() joins the last one).
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(Object filter) {
        add(filter);
    }

    public QFBuilder(String property, Object cp, Object value) {
        add(property, cp, value);
    }

    public static QFBuilder newQFilter() {
        return new QFBuilder();
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        return toArray();
    }

    public void clear() {
        filters.clear();
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    public java.util.List<kd.bos.orm.query.QFilter> getFilters() {
        return filters;
    }

    public QFBuilder add(Object qFilters) {
        if (qFilters instanceof QFilter) {
            filters.add((QFilter) qFilters);
        } else if (qFilters instanceof QFilter[]) {
            for (QFilter f : (QFilter[]) qFilters) {
                add(f);
            }
        } else if (qFilters instanceof Collection) {
            for (Object f : (Collection<?>) qFilters) {
                add(f);
            }
        }
        return this;
    }

    public QFBuilder add(String property, Object cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFilter toFilter() {
        QFilter result = null;
        for (QFilter f : filters) {
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    public void or(String property, String cp, Object value) {
        if (filters.isEmpty()) {
            add(property, cp, value);
        } else {
            QFilter last = filters.remove(filters.size() - 1);
            filters.add(last.or(property, cp, value));
        }
    }

    public QFBuilder and(String property, Object cp, Object value) {
        return add(property, cp, value);
    }
}

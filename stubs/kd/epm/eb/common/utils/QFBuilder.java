// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class QFBuilder {

    public QFBuilder() {
    }

    public QFBuilder(Object object) {
    }

    public QFBuilder(String string, Object in, Object mainModelIds) {
    }

    public static QFBuilder newQFilter() {
        return null;
    }

    public QFilter[] toArray() {
        return null;
    }

    public QFilter[] toArrays() {
        return null;
    }

    public void clear() {
    }

    public List<QFilter> toList() {
        return null;
    }

    public Object getFilters() {
        return null;
    }

    public QFBuilder add(Object qFilters) {
        return null;
    }

    public QFBuilder add(String string, Object string2, Object value) {
        return null;
    }

    public QFilter toFilter() {
        return null;
    }

    public void or(String string, String string2, Object modelId) {
    }

    public QFBuilder and(String string, Object string2, Object number) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common.util;

import kd.bos.orm.query.QFilter;

public class QFBuilder {

    public QFBuilder() {
    }

    public QFBuilder(String property, String operator, Object value) {
    }

    public void add(QFilter qFilter) {
    }

    public Object toArray() {
        return null;
    }

    public int size() {
        return 0;
    }
}

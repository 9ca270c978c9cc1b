// Stand-in, not the real class: reads the rows that the OLAP stand-in (ShrekOlapServiceHelper) found.
package kd.epm.eb.common.shrek.controller;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ShrekOlapReader implements AutoCloseable {

    private final Iterator<Object[]> rows;

    public ShrekOlapReader() {
        this(Collections.emptyList());
    }

    public ShrekOlapReader(List<Object[]> rows) {
        this.rows = rows.iterator();
    }

    public void close() {
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Object[] next() {
        return rows.next();
    }
}

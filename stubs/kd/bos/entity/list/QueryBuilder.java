// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {

    public void setFilters(QFilter[] qFilters) {
    }
}

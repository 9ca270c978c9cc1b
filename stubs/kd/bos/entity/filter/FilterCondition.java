// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.filter;

import java.util.List;

public class FilterCondition {

    public List<SimpleFilterRow> getFilterRow() {
        return null;
    }

    public void setFilterRow(List filterRows) {
    }
}

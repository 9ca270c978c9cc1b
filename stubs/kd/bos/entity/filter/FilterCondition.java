// Stand-in, not the real class: only what this project calls; the filter rows as set (none at first).
package kd.bos.entity.filter;

import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new java.util.ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRows) {
        this.filterRow = filterRows;
    }
}

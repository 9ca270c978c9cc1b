// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.report.events;

public class SortAndFilterEvent {

    public Object getColumnName() {
        return null;
    }

    public void setSort(boolean sort) {
    }

    public void setFilter(boolean filter) {
    }
}

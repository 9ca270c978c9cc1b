// Stand-in, not the real class: only what this project calls; the columns of the filter container the runner gives.
package kd.bos.form.control.events;

import java.util.List;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {
    private List<FilterColumn> common = new java.util.ArrayList<>();

    public FilterContainerInitEvent() {
    }

    public FilterContainerInitEvent(List<FilterColumn> common) {
        this.common = common;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return common;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return null;
    }
}

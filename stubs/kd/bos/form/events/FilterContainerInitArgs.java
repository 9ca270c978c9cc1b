// Stand-in, not the real class: only what this project calls; the columns of the filter container the runner gives.
package kd.bos.form.events;

import java.util.List;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {
    private FilterContainerInitEvent event = new FilterContainerInitEvent();

    public FilterContainerInitArgs() {
    }

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        this.event = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return null;
    }

    public Object getFilterColumn(String fieldName) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import java.util.List;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return null;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return null;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return null;
    }

    public Object getFilterColumn(String string) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.List;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {

    public List<FilterColumn> getCommonFilterColumns() {
        return null;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; its state holds a filter condition (empty at first).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends kd.bos.form.control.Control {

    public void SetValue(Object filterCondition) { // the grid shows the condition: its state's
        state.filterCondition = filterCondition == null ? new FilterCondition() : (FilterCondition) filterCondition;
    }

    private final FilterGridState state = new FilterGridState();

    public FilterGrid.FilterGridState getFilterGridState() {
        return state;
    }

    public void bindData(Object object) {
    }

    public void setFilterColumns(List filterColumns) {
    }

    public List<Map<String, Object>> getFilterColumns() {
        return null;
    }

    public void setFieldColumns(ArrayList fieldColumns) {
    }

    public void setEntityNumber(Object name) {
    }

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}

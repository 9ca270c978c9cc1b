// Stand-in, not the real class: the rows of an adjustment bill whose budget is read, each with its row number, its members
// (dimension number → member number, the head's data type and change type included), its data set and its periods.
package kd.epm.eb.common.adjust;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdjustBill {

    private final Long modelId;
    private final List<Object[]> rows = new ArrayList<>();
    private boolean actual;

    public AdjustBill() {
        this(null);
    }

    public AdjustBill(Long modelId) {
        this.modelId = modelId;
    }

    public void setActual(boolean actual) {
        this.actual = actual;
    }

    public boolean isActual() {
        return actual;
    }

    public Long getModelId() {
        return modelId;
    }

    /** A row: its number, its members, the data set of its account, its period members (dimension number → number each). */
    public void addRow(int row, Map<String, String> members, Long datasetId, List<Map<String, String>> periods) {
        rows.add(new Object[] {row, members, datasetId, periods});
    }

    public List<Object[]> getRows() {
        return rows;
    }
}

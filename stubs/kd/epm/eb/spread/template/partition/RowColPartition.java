// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.partition;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;

public class RowColPartition {

    public RowColPartition() {
    }

    public List<IRowColDimensionEntry> getRowColDimensionEntries() {
        return null;
    }

    public List<IMetricDimMmeber> getMetricDimMmebers() {
        return null;
    }

    public void setRowColDimensionEntries(ArrayList arrayList) {
    }

    public void setMetricDimMmebers(List metricDimMmebers) {
    }

    public void setRowColDimensionEntries(List pe) {
    }

    public void setMetricDimMmebers(ArrayList arrayList) {
    }

    public void addOneRowColDimensionEntry(IRowColDimensionEntry colDimensionEntry) {
    }

    public void setCombine(boolean isCombine) {
    }

    public boolean isCombine() {
        return false;
    }
}

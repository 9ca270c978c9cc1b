// Stand-in, not the real class: a row or column partition of a dynamic template, keeping its dimension entries, its
// metric members and whether it is combined.
package kd.epm.eb.spread.template.partition;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;

public class RowColPartition implements java.io.Serializable {

    private List<IRowColDimensionEntry> rowColDimensionEntries = new ArrayList<>();

    private List<IMetricDimMmeber> metricDimMmebers = new ArrayList<>();

    private boolean combine;

    public RowColPartition() {
    }

    public List<IRowColDimensionEntry> getRowColDimensionEntries() {
        return rowColDimensionEntries;
    }

    public List<IMetricDimMmeber> getMetricDimMmebers() {
        return metricDimMmebers;
    }

    public void setRowColDimensionEntries(ArrayList arrayList) {
        this.rowColDimensionEntries = arrayList;
    }

    public void setMetricDimMmebers(List metricDimMmebers) {
        this.metricDimMmebers = metricDimMmebers;
    }

    public void setRowColDimensionEntries(List pe) {
        this.rowColDimensionEntries = pe;
    }

    public void setMetricDimMmebers(ArrayList arrayList) {
        this.metricDimMmebers = arrayList;
    }

    public void addOneRowColDimensionEntry(IRowColDimensionEntry colDimensionEntry) {
        rowColDimensionEntries.add(colDimensionEntry);
    }

    public void setCombine(boolean isCombine) {
        this.combine = isCombine;
    }

    public boolean isCombine() {
        return combine;
    }
}

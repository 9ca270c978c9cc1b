// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebBusiness.template.model;

public class AreaRangeEntry {

    public java.util.List<RowDimensionEntry> getRowDimEntries() {
        return null;
    }

    public java.util.List<ColDimensionEntry> getColDimEntries() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls; an area of a template model with the dimensions of its
// rows and columns.
package kd.epm.eb.ebBusiness.template.model;

public class AreaRangeEntry {

    private final java.util.List<RowDimensionEntry> rowDimEntries = new java.util.ArrayList<>();

    private final java.util.List<ColDimensionEntry> colDimEntries = new java.util.ArrayList<>();

    public java.util.List<RowDimensionEntry> getRowDimEntries() {
        return rowDimEntries;
    }

    public java.util.List<ColDimensionEntry> getColDimEntries() {
        return colDimEntries;
    }
}

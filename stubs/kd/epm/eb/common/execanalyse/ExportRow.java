// Stand-in, not the real class: only what this project calls; a row of an export: its index, data, prefix and child rows.
package kd.epm.eb.common.execanalyse;

import java.util.List;

public class ExportRow {

    private int rowIndex;
    private String prefix;
    private final List<ExportRow> children = new java.util.ArrayList<>();

    public ExportRow() {
    }

    public ExportRow(Object exportRowIndex, Object[] rowData, String prefix, boolean needGroupCollapsed) {
        this.rowIndex = ((Number) exportRowIndex).intValue();
        this.prefix = prefix;
    }

    public List<ExportRow> getChildren() {
        return children;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getPrefix() {
        return prefix;
    }

    public void addChild(ExportRow exportRow) {
        children.add(exportRow);
    }
}

// Stand-in, not the real class: only what this project calls; keeps the column widths and row heights put into it.
package kd.epm.eb.spread.template.spread.style;

public class StyleInfo {

    public StyleInfo() {
    }

    private final java.util.Map<String, Object> colWidths = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, Object> rowHeigths = new java.util.LinkedHashMap<>();

    public void putColWidth(String col, Integer w) {
        colWidths.put(col, w);
    }

    public java.util.Map<String, Object> getColWidths() {
        return colWidths;
    }

    public java.util.Map<String, Object> getRowHeigths() {
        return rowHeigths;
    }

    public void putRowHeigth(String row, Integer h) {
        rowHeigths.put(row, h);
    }
}

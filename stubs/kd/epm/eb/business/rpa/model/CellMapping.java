// Stand-in, not the real class: only what this project calls; a fastjson bean of a report cell's mapping: the report cell
// (ebCell, "row#col"), the sheet cell (jqCell, "row#col") and the sheet cell's code (cellValue).
package kd.epm.eb.business.rpa.model;

public class CellMapping {

    private String ebCell;
    private String jqCell;
    private String cellValue;

    public CellMapping() {
    }

    public CellMapping(String ebCell, String jqCell, String cellValue) {
        this.ebCell = ebCell;
        this.jqCell = jqCell;
        this.cellValue = cellValue;
    }

    public String getJqCell() {
        return jqCell;
    }

    public void setJqCell(String jqCell) {
        this.jqCell = jqCell;
    }

    public String getEbCell() {
        return ebCell;
    }

    public void setEbCell(String ebCell) {
        this.ebCell = ebCell;
    }

    public String getCellValue() {
        return cellValue;
    }

    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }
}

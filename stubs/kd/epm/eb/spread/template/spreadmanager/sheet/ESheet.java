// Stand-in, not the real class: only what this project calls, with plain defaults; a sheet of no cells (no spreadsheet engine): its table
// and cell list are empty, its data sheet is itself.
package kd.epm.eb.spread.template.spreadmanager.sheet;

public class ESheet implements ISheet {

    public ESheet() {
    }

    public java.util.List<java.util.List<ECell>> getTable() {
        return new java.util.ArrayList<>();
    }

    public ISheet getDataSheet() {
        return this;
    }

    public java.util.List<ECell> packageIntoECells() {
        return new java.util.ArrayList<>();
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; a sheet of the cells asked for (no
// spreadsheet engine lays out or fills cells): getECell(r, c) keeps and gives the cell at (r, c), a StyleCell once
// setStyleCell(true) is set, and grows the sheet's row and column counts (every row as wide as the sheet); its table holds the cells by row, its cell
// list those kept (iteratorECells gives each, getECellNotAdd one or null), its data sheet is itself.
package kd.epm.eb.spread.template.spreadmanager.sheet;

public class ESheet implements ISheet, java.io.Serializable {

    private final java.util.List<java.util.List<ECell>> table = new java.util.ArrayList<>();

    private boolean styleCell;

    public ESheet() {
    }

    public java.util.List<java.util.List<ECell>> getTable() {
        return table;
    }

    public ISheet getDataSheet() {
        return this;
    }

    public java.util.List<ECell> packageIntoECells() {
        java.util.List<ECell> cells = new java.util.ArrayList<>();
        table.forEach(row -> row.stream().filter(java.util.Objects::nonNull).forEach(cells::add));
        return cells;
    }

    @Override
    public void setStyleCell(boolean isStyleCell) {
        styleCell = isStyleCell;
    }

    @Override
    public ECell getECell(Object r, Object c) {
        int row = ((Number) r).intValue();
        int col = ((Number) c).intValue();
        int width = Math.max(col + 1, getMaxColumnCount());
        while (table.size() <= row) {
            table.add(new java.util.ArrayList<>());
        }
        for (java.util.List<ECell> rowCells : table) { // every row as wide as the sheet
            while (rowCells.size() < width) {
                rowCells.add(null);
            }
        }
        java.util.List<ECell> cells = table.get(row);
        if (cells.get(col) == null) {
            cells.set(col, styleCell ? new StyleCell() : new ECell());
            cells.get(col).setRowAndCol(row, col);
        }
        return cells.get(col);
    }

    /** The cell kept at (r, c), or null. */
    @Override
    public ECell getECellNotAdd(Object r, Object c) {
        int row = ((Number) r).intValue();
        int col = ((Number) c).intValue();
        return row < table.size() && col < table.get(row).size() ? table.get(row).get(col) : null;
    }

    @Override
    public void iteratorECells(java.util.function.Consumer<ECell> consumer) {
        packageIntoECells().forEach(consumer);
    }

    @Override
    public int getMaxRowCount() {
        return table.size();
    }

    @Override
    public int getMaxColumnCount() {
        return table.stream().mapToInt(java.util.List::size).max().orElse(0);
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; updateCellValue (and updateCellValue2, of
// sheet cells, where there are some) sends the cells' values to the browser: the runner shows them ([control data] <key> updateCellValue [{r=row, c=col, v=value}, ...]).
package kd.epm.eb.spread.control;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.Shortcut;

/**
 * Values reach the runner only when the view passed to the two-argument constructor is a
 * RunnerView; the no-argument constructor leaves view null, so nothing is shown. updateCellValue2
 * skips the call on an empty list and throws ClassCastException on any element that is not an
 * ECell. Every other method has an empty body.
 */
public class SpreadContainer implements ISpreadContainer {

    public SpreadContainer() {
    }

    private Object view;
    private String key;

    public SpreadContainer(Object view, String key) {
        this.view = view;
        this.key = key;
    }

    public void addContextMenuItems(String callBackMethod, Object title, Object contextMenuWorkArea) {
    }

    public void lockCells(List cellAreas) {
    }

    public void frozenSheet(SheetFrozenInfo sheetFrozenInfo) {
    }

    public void setColsAutoFit(List autoFitCols) {
    }

    public void hideShowContextMenuItems(List hideItems, List showItems) {
    }

    public void closeToolbar(boolean showExpandBtnVisible) {
    }

    public void setSelections(CellArea cellArea, boolean triggerSel) {
    }

    public void resetCell(List fixMemberAreas) {
    }

    public void updateCellValue2(List updateCells) {
        List<String> cells = new ArrayList<>();
        for (Object cell : updateCells) {
            kd.epm.eb.spread.template.spreadmanager.sheet.ECell c = (kd.epm.eb.spread.template.spreadmanager.sheet.ECell) cell;
            cells.add("{r=" + c.getRow() + ", c=" + c.getCol() + ", v=" + c.getValue() + "}");
        }
        if (!cells.isEmpty()) {
            updateCellValue(cells);
        }
    }

    public void setCellStyle(List areasStyles) {
    }

    public void setFListCells(List eCells, boolean fuzzyQuery, boolean combobox) {
    }

    public void insertRowsBelow(Object endRow, int insertCount, boolean copyStyle) {
    }

    public void insertColsAfter(Object endCol, int insertCount, boolean copyStyle) {
    }

    public void deleteRowCol(Object rows, Object cols) {
    }

    public void setVirtualMode(String callbackMethod, boolean isopen) {
    }

    public void rebuildSpread(Object emptyJson) {
    }

    public void deleteContextMenuItems(String[] name) {
    }

    public void hideContextMenuItemsByKey(ArrayList hideKeys, ArrayList showKeys) {
    }

    public void addContextMenuItems(String drillDimensionMenuItem, Object title, Object drillDimensionSubMenuItems, Object contextMenuWorkArea) {
    }

    public void updateCellValue(List parameters) {
        if (view instanceof kd.bos.runner.RunnerView) {
            ((kd.bos.runner.RunnerView) view).showControlData(key, "updateCellValue " + parameters);
        }
    }

    public void lockSheets(Object sheetnames) {
    }

    public void setColumnsWidth(List colindexs, int width) {
    }

    public void closeToolbar() {
    }

    public void setShortcutKey(Shortcut shortcut) {
    }

    public void setRowsHeight(List rowindexs, int height) {
    }

    public void setDisplayContent(Object status, String cellMsg, Object convertStatus) {
    }

    public void getColumnsWidth(Integer[] cols, String callBackMethodName) {
    }

    public void setColumnsWidth(List colindexs, Integer width) {
    }

    public void getSpreadJson(String callBackMethodName) {
    }

    public void exportExcelFile(String fileName) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; updateCellValue (and updateCellValue2, of
// sheet cells, where there are some) sends the cells' values to the browser: the runner shows them ([control data] <key> updateCellValue [{r=row, c=col, v=value}, ...]).
package kd.epm.eb.spread.control;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.Shortcut;

public class SpreadContainer implements ISpreadContainer {

    public SpreadContainer() {
    }

    private Object view;
    private String key;

    public SpreadContainer(Object view, String string) {
        this.view = view;
        this.key = string;
    }

    public void addContextMenuItems(String string, Object object, Object object2) {
    }

    public void lockCells(List list) {
    }

    public void frozenSheet(SheetFrozenInfo sheetFrozenInfo) {
    }

    public void setColsAutoFit(List autoFitCols) {
    }

    public void hideShowContextMenuItems(List hideItems, List showItems) {
    }

    public void closeToolbar(boolean flag) {
    }

    public void setSelections(CellArea cellArea, boolean flag) {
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

    public void setCellStyle(List list) {
    }

    public void setFListCells(List eCells, boolean flag, boolean flag2) {
    }

    public void insertRowsBelow(Object endRow, int insertCount, boolean flag) {
    }

    public void insertColsAfter(Object endCol, int insertCount, boolean flag) {
    }

    public void deleteRowCol(Object object, Object cols) {
    }

    public void setVirtualMode(String string, boolean flag) {
    }

    public void rebuildSpread(Object emptyJson) {
    }

    public void deleteContextMenuItems(String[] strings) {
    }

    public void hideContextMenuItemsByKey(ArrayList arrayList, ArrayList arrayList2) {
    }

    public void addContextMenuItems(String drillDimensionMenuItem, Object object, Object drillDimensionSubMenuItems, Object object2) {
    }

    public void updateCellValue(List parameters) {
        if (view instanceof kd.bos.runner.RunnerView) {
            ((kd.bos.runner.RunnerView) view).showControlData(key, "updateCellValue " + parameters);
        }
    }

    public void lockSheets(Object object) {
    }

    public void setColumnsWidth(List list, int value) {
    }

    public void closeToolbar() {
    }

    public void setShortcutKey(Shortcut shortcut) {
    }

    public void setRowsHeight(List list, int value) {
    }

    public void setDisplayContent(Object string, String string2, Object string3) {
    }

    public void getColumnsWidth(Integer[] integers, String string) {
    }

    public void setColumnsWidth(List list, Integer width) {
    }

    public void getSpreadJson(String string) {
    }

    public void exportExcelFile(String fileName) {
    }
}

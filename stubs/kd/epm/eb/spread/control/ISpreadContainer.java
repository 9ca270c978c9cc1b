// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Every default method has an empty body or returns null, so an implementing class does something
 * only where it overrides a method.
 */
public interface ISpreadContainer {

    default void rebuildSpread(String json) {
    }

    default void rebuildSpread(Object spreadSerial) {
    }

    default void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean quickAddNew) {
    }

    default void resetCell(List<CellArea> areas) {
    }

    default void updateCellValue2(List<ECell> cells) {
    }

    default void unlockCells(List<CellArea> paras) {
    }

    default Object fieldDeleteRowCol(CellArea cellArea, Object x, int rowdims, boolean isrow) {
        return null;
    }

    default void setFListCells(Object enumCells, boolean fuzzyQuery, boolean combobox) {
    }

    default void addContextMenuItems(String callBackMethod, Object title, Object contextMenuWorkArea) {
    }

    default void setWorkbookOptions(WorkbookOptions workbookOptions) {
    }

    default void setOutlineColumn(int cellIndetCol, Boolean showCheckBox, int maxLevel, Map indentParents) {
    }

    default void frozenSheet(SheetFrozenInfo frozenInfo) {
    }

    default void setColsAutoFit(List<Integer> cols) {
    }

    default void setRowsAutoFit(List<Integer> rows) {
    }

    default void setColumnsWidth(Object rowcols, Object width) {
    }

    default void setRowsHeight(Object rowcols, Object width) {
    }

    default void setColumnsVisible(List<Integer> colindexs, boolean isVisible) {
    }

    default void setRowsVisible(List<Integer> rowindexs, boolean isVisible) {
    }

    default void closeToolbar() {
    }

    default void setDisplayContent(String status, String cellMsg, String convertStatus) {
    }

    default void setVirtualMode(String callbackMethod, boolean isopen) {
    }

    default void lockSheets(List<String> sheetnames) {
    }

    default void setSpan(List<CellArea> areas) {
    }

    default void updateCellValue(List<Map<String, Object>> parameters) {
    }

    default void callbackAction(String plugin_methodname) {
    }

    default void appendRowCols(int rows, int cols) {
    }

    default void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs, boolean copyStyle) {
    }

    default void deleteRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
    }

    default void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow) {
    }

    default void fieldDeleteRowCol(CellArea range, int index, int count, boolean isrow) {
    }

    default void insertRowsBelow(int rowIndex, int count, boolean copyStyle) {
    }

    default void insertColsAfter(int colIndex, int count, boolean copyStyle) {
    }

    default void setColumnsWidth(List<Integer> colindexs, int width) {
    }

    default void setRowsHeight(List<Integer> rowindexs, int height) {
    }

    default void lockECells(List<ECell> paras) {
    }

    default void setCellStyle(List<AreasStyle> areasStyles) {
    }

    default void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox) {
    }

    default void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox) {
    }

    default void clearRowCellTags3(int rowIndex, int count, int startCol, int endCol) {
    }

    default void clearColCellTags3(int colIndex, int count, int startRow, int endRow) {
    }

    default void getSpreadJson(String callBack_MethodName) {
    }

    default void getRangeStyles(List<Object> area, String si, String callBack_MethodName) {
    }

    default void setLookupData(ECell cell, Object data) {
    }

    default void setFormula(List<FormulaCell> formulaCells) {
    }

    default void setSelections(CellArea cellArea, boolean triggerSel) {
    }

    default void setSelections(CellArea cellArea) {
    }

    default void exportExcelFile(String fileName) {
    }

    default void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems) {
    }

    default void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems) {
    }

    default void addContextMenuItems(String callBackMethod, String title, ContextMenuWorkArea contextMenuWorkArea) {
    }

    default void deleteContextMenuItems(String[] name) {
    }

    default void clearCellsStyle(List<CellArea> cellAreas) {
    }

    default void getColumnsWidth(List<Integer> cols, String callBackMethodName) {
    }

    default void getRowsHeight(List<Integer> rows, String callBackMethodName) {
    }

    default void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, Map<Integer, Boolean> collapsedFlags) {
    }

    default void getOutlineColumnNode(int si, String callbackMethod) {
    }

    default void expandRowOrColOutlines(int maxlevels, boolean expand, int si, boolean isRow) {
    }

    default void addContextMenuItems(String callBackMethod, String title, List<Map<String, Object>> subMenus, ContextMenuWorkArea contextMenuWorkArea) {
    }

    default void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems) {
    }

    default void setGroupColNode(Collection<CellGroupNodeInfo> cellGroupNodeInfos) {
    }

    default void setCellStyle(Object areasStyles) {
    }

    default void insertRowCol(Object rowindexs, Object colindexs, boolean copyStyle) {
    }

    default void deleteRowCol(Object rowindexs, Object colindexs) {
    }

    default void addContextMenuItems(String callBackMethod, String title, List subMenus, Object contextMenuWorkArea) {
    }

    default void deleteContextMenuItems(String name) {
    }

    default void setRowColumnOutlines(int count, int index, int value2, boolean isRow, boolean isHide) {
    }

    default void lockSheets(ArrayList sheetnames) {
    }
}

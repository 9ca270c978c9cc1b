/*
 * Records spreadsheet commands into an in-memory map instead of driving a live spreadsheet
 * control, so a caller can read the accumulated operations back through getOperateMaps. Cell
 * values collect in one map under KEY_CELLVALUE, keyed by row and column. Structural, style, lock
 * and outline commands are appended in call order to a list under KEY_OPERATE, each as a one-entry
 * map whose key names the command and whose value carries its parameters. A converted workbook,
 * the selection, frozen-sheet info, a context-menu callback and display text are kept as single
 * entries that each new call replaces.
 */
package kd.epm.eb.formplugin.excel.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.ebSpread.util.SpreadUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOperateReportParams;
import kd.epm.eb.spread.command.rangedefined.ButtonCell;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ComboboxCell;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.CustomFormula;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.command.rangedefined.RedPointCell;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.Shortcut;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.apache.commons.collections4.CollectionUtils;

public class ExcelSpreadContainer implements ISpreadContainer {
    /**
     * Insertion-ordered map shared by every recording method, with one entry per ExcelApiCommon
     * key or display key. Because it is a LinkedHashMap, the keys come back in the order they were
     * first written.
     */
    private LinkedHashMap<String, Object> operateMaps = null;

    public ExcelSpreadContainer() {
        operateMaps = new LinkedHashMap<>(16);
    }

    /**
     * Returns the live map rather than a copy, so entries recorded after this call are visible to
     * the holder, and changes the holder makes affect later recordings.
     */
    public LinkedHashMap<String, Object> getOperateMaps() {
        return operateMaps;
    }

    @Override
    public void updateCellValue2(List<ECell> cells) {
        if (cells == null || cells.size() == 0) {
            return;
        }

        // The cell-value map is created on first use and stored back, so later calls add to the
        // same map. It is a HashMap, so a second write to the same cell replaces the first, and
        // write order is not kept.
        Map<String, Object> MdDate = (Map<String, Object>) operateMaps.get(ExcelApiCommon.KEY_CELLVALUE);
        if (MdDate == null) {
            MdDate = new HashMap<>(16);
            operateMaps.put(ExcelApiCommon.KEY_CELLVALUE, MdDate);
        }

        for (ECell cell : cells) {
            // Null cells and null values are skipped, so a null can never clear a value that was
            // already recorded for that cell.
            if (cell == null) {
                continue;
            }
            Object value = cell.getValue();
            if (value == null) {
                continue;
            }
            // The key joins row and column with a bar: a cell at row 3, column 5 is stored under
            // "3|5".
            MdDate.put(cell.getRow() + "|" + cell.getCol(), value);
        }
    }

    @Override
    public void updateCellValue(List<Map<String, Object>> parameters) {
        // A null or empty list returns before the value map is created, so an empty call leaves
        // KEY_CELLVALUE absent.
        if (CollectionUtils.isEmpty(parameters)) {
            return;
        }

        Map<String, Object> MdDate = (Map<String, Object>) operateMaps.get(ExcelApiCommon.KEY_CELLVALUE);
        if (MdDate == null) {
            MdDate = new HashMap<>(16);
            operateMaps.put(ExcelApiCommon.KEY_CELLVALUE, MdDate);
        }
        for (Map<String, Object> map : parameters) {
            if (map == null) {
                continue;
            }
            // Each parameter map is read through the keys "v" (value), "r" (row), "c" (column) and
            // "fm" (formatter). An entry without a value is dropped entirely, including any
            // formatter it carries.
            Object value = map.get("v");
            if (value == null) {
                continue;
            }
            // The value key is joined from r, a bar and c. The casts throw ClassCastException when
            // r or c is not an Integer, which stops the loop partway, with earlier cells already
            // recorded.
            MdDate.put(StringUtils.join(new Serializable[]{(Integer) map.get("r"), "|", (Integer) map.get("c")}), value);
            // The formatter is stored as a string under a separate key that adds "|" and "fm"
            // after the row and column parts. It sits in the same map as the cell values.
            Object formatter = map.get("fm");
            if (formatter != null) {
                MdDate.put(StringUtils.join(
                        new Serializable[]{(Integer) map.get("r"), "|", (Integer) map.get("c"), "|", "fm"}),
                        formatter.toString());
            }
        }

    }

    @Override
    public void callbackAction(String plugin_methodname) {

    }

    @Override
    public void rebuildSpread(String json) {
        // Each rebuild replaces the workbook recorded before it. A null json throws during the
        // conversion.
        operateMaps.put(ExcelApiCommon.KEY_JSON, getBytes2ExcelB64Data(json));
    }

    /**
     * A string with the "base64" prefix has that prefix stripped and goes through the zipped-JSON
     * conversion; any other string goes through the plain JSON conversion. For example,
     * "base64ABC" passes "ABC" to transZippedJson2Excel.
     */
    private String getBytes2ExcelB64Data(String data) {
        String prefix = "base64";
        byte[] datas;
        if (data.startsWith(prefix)) {
            datas = SpreadUtils.transZippedJson2Excel(data.substring(prefix.length()));
        } else {
            datas = SpreadUtils.transJson2Excel(data);
        }
        // The workbook bytes from either conversion are Base64-encoded, so KEY_JSON always holds
        // text.
        return Base64.getEncoder().encodeToString(datas);
    }

    @Override
    public void appendRowCols(int rows, int cols) {
        // Like every list command below, this fetches the KEY_OPERATE list, or creates and stores
        // it on first use. The generic cast is unchecked, so entries of different value types
        // share the one list, and any reader must check each entry's type.
        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle>> MdDate =
                (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle>>) operateMaps
                        .get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        // Each command becomes its own one-entry map appended to the list. Two identical calls
        // therefore record two entries, and the list keeps the order of the calls.
        LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelSetCellStyle cellStyle = new ExcelOperateReportParams.ExcelSetCellStyle();
        // Here C and R hold counts of columns and rows, not cell coordinates.
        cellStyle.setC(cols);
        cellStyle.setR(rows);
        doRows.put("appendRowCols", cellStyle);
        MdDate.add(doRows);
    }

    /**
     * Shorthand that records an insertion without copying style.
     */
    public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
        this.insertRowCol(rowindexs, colindexs, false);
    }

    @Override
    public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs, boolean copyStyle) {
         // The entry carries both index lists and the copyStyle flag under "insertRowCol". Either
         // list may be null.
         List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>> MdDate
                = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelRowCols deleteRowCol = new ExcelOperateReportParams.ExcelRowCols();
        deleteRowCol.setColindexs(colindexs);
        deleteRowCol.setRowindexs(rowindexs);
        deleteRowCol.setCopyStyle(copyStyle);
        doRows.put("insertRowCol", deleteRowCol);
        MdDate.add(doRows);
    }

    @Override
    public void deleteRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
        // Both lists are sorted in place into descending order, so the caller's lists are
        // reordered, and a list that does not allow sorting throws here. Descending order means
        // that removals applied in list order never shift an index still waiting to be removed:
        // for [2, 5] the recorded order is [5, 2].
        if (rowindexs != null && rowindexs.size() > 0) {
            rowindexs.sort((o1, o2) -> o2 - o1);
        }

        if (colindexs != null && colindexs.size() > 0) {
            colindexs.sort((o1, o2) -> o2 - o1);
        }

        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>> MdDate =
                (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelRowCols deleteRowCol =new ExcelOperateReportParams.ExcelRowCols();
        deleteRowCol.setColindexs(colindexs);
        deleteRowCol.setRowindexs(rowindexs);
        doRows.put("deleteRowCol", deleteRowCol);
        MdDate.add(doRows);
    }

    /**
     * Builds indices from index + count down to index + 1. For example, index 3 with count 2 and
     * isRow true gives rows [5, 4]. A count of zero or less gives an empty list.
     */
    public void deleteRowCol(int index, int count, boolean isRow) {
        List<Integer> rowindexs = null;
        List<Integer> colindexs = null;
        if (isRow) {
            rowindexs = new ArrayList<>(count);
            for (int i = count; i > 0; i--) {
                rowindexs.add(index + i);
            }
        } else {
            colindexs = new ArrayList<>(count);
            for (int i = count; i > 0; i--) {
                colindexs.add(index + i);
            }
        }
        // Only one axis is filled, so the other list is passed as null and recorded as null.
        deleteRowCol(rowindexs, colindexs);
    }

    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow, boolean allowSize) {
        // The field insert records the area's start row and column, its row and column counts, and
        // the insert position, count, direction and style index under "fieldInsertRowCol". A null
        // range throws before anything is added to the list.
        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle>> MdDate
                = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelSetCellStyle cellStyle = new ExcelOperateReportParams.ExcelSetCellStyle();
        cellStyle.setC(range.getC());
        cellStyle.setCc(range.getCc());
        cellStyle.setR(range.getR());
        cellStyle.setRc(range.getRc());
        cellStyle.setIndex(index);
        cellStyle.setCount(count);
        cellStyle.setIsrow(isrow);
        cellStyle.setStyleIndex(styleIndex);
        doRows.put("fieldInsertRowCol", cellStyle);
        MdDate.add(doRows);
    }

    @Override
    public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow) {
        // The interface overload passes true for allowSize.
        this.fieldInsertRowCol(range, index, count, styleIndex, isrow, true);
    }

    @Override
    public void fieldDeleteRowCol(CellArea range, int index, int count, boolean isrow) {
        // Records the same area and position fields as the field insert, but without a style
        // index, under "fieldDeleteRowCol".
        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle>> MdDate
                = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, ExcelOperateReportParams.ExcelSetCellStyle> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelSetCellStyle cellStyle = new ExcelOperateReportParams.ExcelSetCellStyle();
        cellStyle.setC(range.getC());
        cellStyle.setCc(range.getCc());
        cellStyle.setR(range.getR());
        cellStyle.setRc(range.getRc());
        cellStyle.setIndex(index);
        cellStyle.setCount(count);
        cellStyle.setIsrow(isrow);
        doRows.put("fieldDeleteRowCol", cellStyle);
        MdDate.add(doRows);
    }

    public void insertRowsBelow(List<Integer> rowindexs, boolean copyStyle) {
        // A null or empty list records nothing and does not create the operation list.
        if (rowindexs == null || rowindexs.size() == 0) {
            return;
        }
        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>> MdDate = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelRowCols deleteRowCol =new ExcelOperateReportParams.ExcelRowCols();
        deleteRowCol.setRowindexs(rowindexs);
        deleteRowCol.setCopyStyle(copyStyle);
        doRows.put("insertRowsBelow", deleteRowCol);
        MdDate.add(doRows);
    }

    @Override
    public void insertRowsBelow(int rowIndex, int count, boolean copyStyle) {
        // The indices run upward from rowIndex: rowIndex 7 with count 3 records [7, 8, 9]. A count
        // of zero or less records nothing.
        if (count > 0) {
            List<Integer> rowindexs = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                rowindexs.add(i + rowIndex);
            }
            this.insertRowsBelow(rowindexs, copyStyle);
        }
    }

    @Override
    public void insertColsAfter(int colIndex, int count, boolean copyStyle) {

    }

    @Override
    public void setColumnsWidth(List<Integer> colindexs, int width) {
        // The column list and width go into one ExcelRowCols entry under "setColumnsWidth". The
        // list is held by reference, not copied.
        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>> MdDate = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelRowCols cellStyle = new ExcelOperateReportParams.ExcelRowCols();
        cellStyle.setColindexs(colindexs);
        cellStyle.setWidth(width);
        doRows.put("setColumnsWidth", cellStyle);
        MdDate.add(doRows);
    }

    @Override
    public void setRowsHeight(List<Integer> rowindexs, int height) {
        // Recorded under "setRowsHeight" using the same ExcelRowCols entry type as the
        // column-width command.
        List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>> MdDate = (List<LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, ExcelOperateReportParams.ExcelRowCols> doRows = new LinkedHashMap<>(5);
        ExcelOperateReportParams.ExcelRowCols cellStyle = new ExcelOperateReportParams.ExcelRowCols();
        cellStyle.setColindexs(rowindexs);
        cellStyle.setWidth(height);
        doRows.put("setRowsHeight", cellStyle);
        MdDate.add(doRows);
    }

    public void lockCells(List<CellArea> paras) {
        // An empty or null list is dropped here, which is also the path taken when lockECells
        // converts an empty cell list to null.
        if (paras == null || paras.size() == 0) {
            return;
        }

        List<LinkedHashMap<String, List<CellArea>>> MdDate = (List<LinkedHashMap<String, List<CellArea>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, List<CellArea>> doRows = new LinkedHashMap<>(5);
        doRows.put("lockCell", paras);
        MdDate.add(doRows);
    }

    @Override
    public void lockECells(List<ECell> paras) {
         // Each cell becomes a one-by-one area before it is recorded as a lock.
         lockCells(cell2Areas(paras));
    }

    @Override
    public void unlockCells(List<CellArea> paras) {
        // Unlike locking, there is no guard, so a null or empty list still appends an "unLockCell"
        // entry.
        List<LinkedHashMap<String, List<CellArea>>> MdDate = (List<LinkedHashMap<String, List<CellArea>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, List<CellArea>> doRows = new LinkedHashMap<>(5);
        doRows.put("unLockCell", paras);
        MdDate.add(doRows);
    }

    @Override
    public void lockSheets(List<String> sheetnames) {

    }

    public void unlockSheets(List<String> sheetnames) {

    }

    @Override
    public void setSpan(List<CellArea> areas) {
        // Spans are recorded only when at least one area is given; otherwise the operation list is
        // not touched.
        if (areas != null && areas.size() > 0) {
            List<LinkedHashMap<String, List<CellArea>>> MdDate = (List<LinkedHashMap<String, List<CellArea>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
            if (MdDate == null) {
                MdDate = new ArrayList<>(16);
                operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
            }

            LinkedHashMap<String, List<CellArea>> doRows = new LinkedHashMap<>(5);
            doRows.put("setSpan", areas);
            MdDate.add(doRows);
        }
    }

    @Override
    public void setCellStyle(List<AreasStyle> areasStyles) {
        // Style changes for an empty or null list are skipped. A non-empty list is kept by
        // reference, so changes made to it after this call show up in the recorded entry.
        if (areasStyles == null || areasStyles.size() == 0) {
            return;
        }

        List<LinkedHashMap<String, List<AreasStyle>>> MdDate = (List<LinkedHashMap<String, List<AreasStyle>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, List<AreasStyle>> doRows = new LinkedHashMap<>(5);
        doRows.put("setCellStyle", areasStyles);
        MdDate.add(doRows);
    }

    /**
     * Returns null, not an empty list, for null or empty input, so callers must handle null. A
     * null element inside the list throws.
     */
    private List<CellArea> cell2Areas(List<ECell> cells) {
        if (cells == null || cells.size() == 0) {
            return null;
        }
        List<CellArea> cellAreas = new ArrayList<>(cells.size());
        for (ECell cell : cells) {
            // Each area starts at the cell's row and column and spans one row and one column.
            CellArea cellArea = new CellArea(cell.getRow(), cell.getCol(), 1, 1);
            cellAreas.add(cellArea);
        }
        return cellAreas;
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery,  boolean combobox) {
         this.setFListCells(cells, fuzzyQuery, combobox, false);
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean quickAddNew) {
         // Forwards to the area form with false for both the add-button and lock-clickable flags.
         this.setFListCellArea(cell2Areas(cells),fuzzyQuery, combobox, false,false);
    }

    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
        // Delegates to the four-argument overload with false as the fourth flag.
        this.setFListCells(cells,fuzzyQuery, combobox, false);
    }

    @Override
    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox) {
        this.setFListCellArea(cellAreas,fuzzyQuery,combobox,false, false);
    }

    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
        // No entry is recorded when there are no areas.
        if (cellAreas == null || cellAreas.size() == 0) {
            return;
        }
        List<LinkedHashMap<String, List<ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea>>> MdDate =
                (List<LinkedHashMap<String,  List<ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        List<ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea> excelCellArea = new ArrayList<>(cellAreas.size());
        for (CellArea cellArea : cellAreas) {
            // Only each area's start row and column are kept; its row and column counts are not
            // carried into the entry.
            ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea excelCell =
                    new ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea(cellArea.getR(), cellArea.getC());
            // The dst flag marks combobox cells: 1 when combobox is true, 0 otherwise, applied the
            // same to every area in the call.
            excelCell.setDst(combobox ? 1 : 0);
            excelCellArea.add(excelCell);
        }

        LinkedHashMap<String, List<ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea>> doRows = new LinkedHashMap<>(5);
        doRows.put("setFListCell", excelCellArea);
        MdDate.add(doRows);
    }

    public void setComboCell(List<ComboboxCell> comboboxCells) {
        // There is no empty check, so even a null list appends a "setComboCell" entry.
        List<LinkedHashMap<String, List<ComboboxCell>>> MdDate = (List<LinkedHashMap<String, List<ComboboxCell>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, List<ComboboxCell>> doRows = new LinkedHashMap<>(5);
        doRows.put("setComboCell", comboboxCells);
        MdDate.add(doRows);
    }

    public void setBtnCell(List<ButtonCell> buttonCells) {

    }

    public void setCustomBtnCell(List<ButtonCell> buttonCells) {

    }

    public void setCellTag(List<RedPointCell> redPointCells) {

    }

    @Override
    public void clearRowCellTags3(int rowIndex, int count, int startCol, int endCol) {

    }

    @Override
    public void clearColCellTags3(int colIndex, int count, int startRow, int endRow) {

    }

    @Override
    public void resetCell(List<CellArea> areas) {

    }

    @Override
    public void getSpreadJson(String callBack_MethodName) {

    }

    @Override
    public void getRangeStyles(List<Object> area, String si, String callBack_MethodName) {

    }

    public void getLockedCells(boolean compression, String si, String callBack_MethodName) {

    }

    @Override
    public void setLookupData(ECell cell, Object data) {
        // The lookup data object is appended as-is under "setLookupData" in the shared operation
        // list.
        List<LinkedHashMap<String, Object>> MdDate = (List<LinkedHashMap<String, Object>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }


        LinkedHashMap<String, Object> dataObj = new LinkedHashMap<String, Object>(5);
        dataObj.put("setLookupData", data);
        MdDate.add(dataObj);
    }

    public void setCustomFormulaCell(List<ECell> cells) {
        List<LinkedHashMap<String, List<CellArea>>> MdDate = (List<LinkedHashMap<String, List<CellArea>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, List<CellArea>> doRows = new LinkedHashMap<>(5);
        // The cells are converted to one-by-one areas. A null or empty list still appends an
        // entry, whose value is null.
        doRows.put("setCustomFormulaCell", cell2Areas(cells));
        MdDate.add(doRows);
    }

    public void setAllCustomFormulaCell() {
        
    }

    public void registerCustomFormula(List<CustomFormula> customFormulas) {

    }

    @Override
    public void setFormula(List<FormulaCell> formulaCells) {

    }

    @Override
    public void setSelections(CellArea cellArea, boolean triggerSel) {
        // Both selection overloads write the same key, so only the most recent selection is kept,
        // whatever triggerSel is.
        operateMaps.put(ExcelApiCommon.KEY_SETSELECTIONS, cellArea);
    }

    @Override
    public void setSelections(CellArea cellArea) {
        operateMaps.put(ExcelApiCommon.KEY_SETSELECTIONS, cellArea);
    }

    @Override
    public void exportExcelFile(String fileName) {

    }

    @Override
    public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems) {

    }

    @Override
    public void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems) {

    }

    public void hideContextMenuItemsByKey(List<String> hideItems, List<String> showItems) {

    }

    @Override
    public void addContextMenuItems(String callBackMethod, String title, ContextMenuWorkArea contextMenuWorkArea) {
        // Only the callback method name is stored, under a single key, so a later call replaces
        // the earlier one.
        operateMaps.put(ExcelApiCommon.KEY_ADDCONTEXTMENUITEMS, callBackMethod);
    }

    @Override
    public void deleteContextMenuItems(String[] name) {

    }

    public void setDisplayLeftText(String text) {

    }

    public void setDisplayCenterText(String text) {

    }

    @Override
    public void clearCellsStyle(List<CellArea> cellAreas) {

    }

    public void controlToolbarItems(List<ToolBarItemsEnum> needControl, List<ToolBarItemsEnum> notneedControl) {

    }

    @Override
    public void closeToolbar() {

    }

    public void closeToolbar(Boolean showExpandBtnVisible) {

    }

    public void setToolbarExpandBtnVisible(Boolean visible) {

    }

    @Override
    public void frozenSheet(SheetFrozenInfo frozenInfo) {
        // Frozen-sheet info is a single entry; each call replaces the previous one.
        operateMaps.put(ExcelApiCommon.KEY_FROZENSHEET, frozenInfo);
    }

    @Override
    public void setRowsAutoFit(List<Integer> rows) {
        // The row list is recorded as given under "setRowsAutoFit", with no check for null or
        // empty.
        List<LinkedHashMap<String, List<Integer>>> MdDate = (List<LinkedHashMap<String, List<Integer>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, List<Integer>> doRows = new LinkedHashMap<>(5);
        doRows.put("setRowsAutoFit", rows);
        MdDate.add(doRows);
    }

    @Override
    public void setColsAutoFit(List<Integer> cols) {
        // Same as the row form, recorded under "setColsAutoFit".
        List<LinkedHashMap<String, List<Integer>>> MdDate = (List<LinkedHashMap<String, List<Integer>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, List<Integer>> doRows = new LinkedHashMap<>(5);
        doRows.put("setColsAutoFit", cols);
        MdDate.add(doRows);
    }

    public void setShortcutKey(Shortcut shortcut) {

    }

    @Override
    public void setWorkbookOptions(WorkbookOptions workbookOptions) {

    }

    @Override
    public void setDisplayContent(String status, String cellMsg, String convertStatus) {
        // The three-argument overload fills the attachment and unit with empty strings before
        // delegating.
        this.setDisplayContent("", status, cellMsg, convertStatus, "");
    }

    public void setDisplayContent(String attachement, String status, String cellMsg, String convertStatus, String unit) {
        // Only the attachment and the cell message reach the map, under two fixed display keys.
        // Each call overwrites both of them.
        operateMaps.put("setDisplayContent", attachement);
        operateMaps.put("setStatusBarContent", cellMsg);
    }

    public void getColumnsWidth(Integer[] cols, String callBackMethodName) {

    }

    @Override
    public void getColumnsWidth(List<Integer> cols, String callBackMethodName) {

    }

    public void getRowsHeight(Integer[] rows, String callBackMethodName) {

    }

    @Override
    public void getRowsHeight(List<Integer> rows, String callBackMethodName) {

    }

    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, boolean default_collapsed) {
        // The boolean is autoboxed and passed as the collapsed value, where the interface overload
        // passes a map of per-row flags.
        this.doSetOutLineColumn(col,showCheckBox,maxLevel, default_collapsed);
    }

    private void doSetOutLineColumn(int col, Boolean showCheckBox, Integer maxLevel, Object collapsedFlags) {
        Map<String, Object> options = new HashMap<>();
        // When showCheckBox is null, the options hold only the column. For example, col 2 with a
        // null flag gives {c=2}, while a non-null flag also adds maxLevel and collapsed, even if
        // those are null.
        if (showCheckBox != null) {
            options.put("showCheckBox", showCheckBox);
            options.put("maxLevel", maxLevel);
            options.put("collapsed", collapsedFlags);
        }
        options.put("c", col);

        List<LinkedHashMap<String, Map<String, Object>>> MdDate = (List<LinkedHashMap<String, Map<String, Object>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, Map<String, Object>> doRows = new LinkedHashMap<>(5);
        doRows.put("setOutlineColumn", options);
        MdDate.add(doRows);
    }

    @Override
    public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, Map<Integer, Boolean> collapsedFlags) {
        this.doSetOutLineColumn(col,showCheckBox,maxLevel, collapsedFlags);
    }

    @Override
    public void getOutlineColumnNode(int si, String callbackMethod) {
        // The sheet index and callback name are queued as an operation entry, with the callback
        // name stored under "invokemethod".
        Map<String, Object> params = new HashMap<>();
        params.put("si", si);
        params.put("invokemethod", callbackMethod);

        List<LinkedHashMap<String, Map<String, Object>>> MdDate = (List<LinkedHashMap<String, Map<String, Object>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, Map<String, Object>> doRows = new LinkedHashMap<>(5);
        doRows.put("getOutlineColumnNode", params);
        MdDate.add(doRows);
    }

    @Override
    public void setVirtualMode(String callbackMethod, boolean isopen) {

    }

    public void setVirtualMode(String callbackMethod, boolean isopen, Integer delay) {

    }

    public void addSheets(int index, String name, int rc, int cc) {

    }

    public void updateCellValueAddSheet(List<Map<String, Object>> parameters, int si) {

    }

    public void setColumnsWidthAddSheet(Map<String, Object> parasmap) {

    }

    public void appendRowColsAddSheet(int rows, int cols, int si) {

    }

    public void setCol0rRowGroupbyOnesheet(int count, int index, int si, boolean isRow) {

    }

    @Override
    public void expandRowOrColOutlines(int maxlevels, boolean expand, int si, boolean isRow) {

    }

    public void insertRowColAddSheet(List<Integer> rowindexs, List<Integer> colindexs, int si) {

    }

    public void setCellStyleAddSheet(List<AreasStyle> areasStyles, int si) {

    }

    public void setCellTags(List<Map<String, Object>> cellTags) {

    }

    public void setComment(List<Map<String, Object>> data, int si) {

    }

    @Override
    public void addContextMenuItems(String callBackMethod, String title, List<Map<String, Object>> subMenus, ContextMenuWorkArea contextMenuWorkArea) {

    }

    public void addContextMenuItems(List<MenuItem> menuItems, ContextMenuWorkArea contextMenuWorkArea) {

    }

    @Override
    public void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems) {

    }

    @Override
    public void setRowsVisible(List<Integer> rowindexs,boolean isVisible) {
        // An empty or null row list records nothing.
        if (rowindexs == null || rowindexs.size() == 0) {return;}

        Map<String, Object> parasmap = new HashMap<>();
              parasmap.put("rows",rowindexs);
              // The flag is stored inverted, so "value" is true when the rows are to be hidden:
              // isVisible false records value true.
              parasmap.put("value", !isVisible);

        List<LinkedHashMap<String, Map<String, Object>>> MdDate = (List<LinkedHashMap<String, Map<String, Object>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, Map<String, Object>> doRows = new LinkedHashMap<>(5);
        doRows.put("setRowsVisible", parasmap);
        MdDate.add(doRows);
    }

    @Override
    public void setColumnsVisible( List<Integer> colindexs, boolean isVisible) {
        // Unlike the row form, there is no empty check, so a null list still appends an entry.
        Map<String, Object> parasmap = new HashMap<>();
              parasmap.put("rows",colindexs);
              // As with rows, the flag is stored inverted, so true marks the indices as hidden.
              parasmap.put("value", !isVisible);

        List<LinkedHashMap<String, Map<String, Object>>> MdDate = (List<LinkedHashMap<String, Map<String, Object>>>) operateMaps.get(ExcelApiCommon.KEY_OPERATE);
        if (MdDate == null) {
            MdDate = new ArrayList<>(16);
            operateMaps.put(ExcelApiCommon.KEY_OPERATE, MdDate);
        }

        LinkedHashMap<String, Map<String, Object>> doRows = new LinkedHashMap<>(5);
        doRows.put("setColumnsVisible", parasmap);
        MdDate.add(doRows);
    }

    @Override
    public void setGroupColNode(Collection<CellGroupNodeInfo> cellGroupNodeInfos) {

    }

    public void setStatusBarVisible(Boolean visible) {

    }
}

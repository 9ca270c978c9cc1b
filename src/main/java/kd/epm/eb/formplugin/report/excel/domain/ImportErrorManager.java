/*
 * Keeps whole-import errors in one list, the only one hasErrorInfo looks at, and sheet and cell
 * errors in a second list tagged with workbook index and sheet name. For each sheet read,
 * writeTableData2ErrorWorkBook copies its non-empty cell texts into an in-memory workbook for that
 * index and marks the cell errors already recorded for it, so a sheet's cell errors must be added
 * before its data is written. buildErrorWorkBook then appends the list of that file's errors as a
 * new sheet and files the workbook under the file name without its extension.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataErrorInfo;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Collects the errors of one import. Errors of the whole import (a wrong file, too many sheets)
 * stop it; errors of a sheet or of a cell are written back into a copy of the uploaded workbook
 * (error cells filled red with a comment, all errors listed on a last sheet), one workbook per
 * uploaded file that has errors.
 */
public class ImportErrorManager {

    /**
     * Base name of the error list sheet; a number is appended when a sheet of that name already
     * exists.
     */
    private static final String ERROR_SHEET_NAME = "errors";

    private final List<ReportImportDataErrorInfo> importDataErrorInfos = new ArrayList<>(16);

    private final List<ReportImportDataErrorInfo> sheetErrorInfos = new ArrayList<>(16);

    /**
     * Working workbook per uploaded-file index, created on first use and kept even when its file
     * ends with no errors.
     */
    private final Map<Integer, Workbook> workBooks = new HashMap<>(16);

    /**
     * Insertion-ordered, keyed by file name without extension; a later file with the same base
     * name replaces the earlier workbook.
     */
    private final Map<String, Workbook> errorWorkBookMap = new LinkedHashMap<>(16);

    public ImportErrorManager() {
    }

    public void addErrorInfo(String errorInfo) {
        importDataErrorInfos.add(new ReportImportDataErrorInfo(-1, null, -1, -1, errorInfo));
    }

    /**
     * Row and column -1 make isCellError false, so a sheet error is listed on the error sheet but
     * never marks a cell.
     */
    public void addSheetErrorInfo(int workBookIndex, String errorInfo, String sheetName) {
        sheetErrorInfos.add(new ReportImportDataErrorInfo(workBookIndex, sheetName, -1, -1, errorInfo));
    }

    public void addCellErrorInfo(int workBookIndex, String errorInfo, String sheetName, int row, int col) {
        sheetErrorInfos.add(new ReportImportDataErrorInfo(workBookIndex, sheetName, row, col, errorInfo));
    }

    public boolean hasErrorInfo() {
        return !importDataErrorInfos.isEmpty();
    }

    public boolean hasSheetErrorInfo(int workBookIndex, String sheetName) {
        // A null sheet name never matches, even an error stored with a null sheet name.
        return sheetErrorInfos.stream().anyMatch(e -> e.getWorkBookIndex() == workBookIndex && sheetName != null && sheetName.equals(e.getSheetName()));
    }

    public List<ReportImportDataErrorInfo> getImportDataErrorInfos() {
        return importDataErrorInfos;
    }

    public List<ReportImportDataErrorInfo> getSheetErrorInfos() {
        return sheetErrorInfos;
    }

    public Map<String, Workbook> getErrorWorkBookMap() {
        return errorWorkBookMap;
    }

    /** Copies a sheet's cells into the error workbook of its file, marking the cells in error. */
    public void writeTableData2ErrorWorkBook(int workBookIndex, String fileName, String sheetName, List<List<ImportCell>> tableData) {
        Workbook workbook = workBooks.computeIfAbsent(workBookIndex, k -> new XSSFWorkbook());
        // POI refuses a second sheet of the same name in one workbook, so each sheet name may be
        // written only once per index.
        Sheet sheet = workbook.createSheet(sheetName);
        if (tableData != null) {
            for (int r = 0; r < tableData.size(); r++) {
                List<ImportCell> rowData = tableData.get(r);
                // The list index is the row number, so skipping a null or empty row leaves that
                // row absent in the copy.
                if (rowData == null || rowData.isEmpty()) {
                    continue;
                }
                Row row = sheet.createRow(r);
                for (int c = 0; c < rowData.size(); c++) {
                    String value = rowData.get(c) == null ? null : rowData.get(c).getValue();
                    if (value != null && !value.isEmpty()) {
                        row.createCell(c).setCellValue(value);
                    }
                }
            }
        }
        // Created lazily, once per call, so a sheet without cell errors gets no style and no
        // drawing.
        CellStyle errorStyle = null;
        Drawing<?> drawing = null;
        for (ReportImportDataErrorInfo info : sheetErrorInfos) {
            if (info.getWorkBookIndex() != workBookIndex || !sheetName.equals(info.getSheetName()) || !info.isCellError()) {
                continue;
            }
            if (errorStyle == null) {
                errorStyle = workbook.createCellStyle();
                errorStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
                errorStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                drawing = sheet.createDrawingPatriarch();
            }
            // An error may point at a cell that held no data, so the row and cell are created when
            // missing.
            Row row = sheet.getRow(info.getRow()) == null ? sheet.createRow(info.getRow()) : sheet.getRow(info.getRow());
            Cell cell = row.getCell(info.getCol()) == null ? row.createCell(info.getCol()) : row.getCell(info.getCol());
            cell.setCellStyle(errorStyle);
            // When several errors hit one cell, only the first one's text becomes the comment; all
            // of them still appear on the error sheet.
            if (cell.getCellComment() == null) {
                ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
                anchor.setCol1(info.getCol());
                // The comment box spans three columns and three rows from the cell, e.g. an error
                // at row 4, column 2 gives columns 2 to 5 and rows 4 to 7.
                anchor.setCol2(info.getCol() + 3);
                anchor.setRow1(info.getRow());
                anchor.setRow2(info.getRow() + 3);
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(workbook.getCreationHelper().createRichTextString(info.getErrorDesc()));
                cell.setCellComment(comment);
            }
        }
    }

    /** Keeps the error workbook of a file when any sheet of it has errors. */
    public void buildErrorWorkBook(String fileName, int workBookIndex) {
        List<ReportImportDataErrorInfo> errors = new ArrayList<>(16);
        for (ReportImportDataErrorInfo info : sheetErrorInfos) {
            if (info.getWorkBookIndex() == workBookIndex) {
                errors.add(info);
            }
        }
        // A file without sheet or cell errors gets no entry in errorWorkBookMap.
        if (errors.isEmpty()) {
            return;
        }
        Workbook workbook = workBooks.computeIfAbsent(workBookIndex, k -> new XSSFWorkbook());
        String errorSheetName = ERROR_SHEET_NAME;
        // E.g. with sheets errors and errors1 present, the list sheet becomes errors2.
        for (int suffix = 1; workbook.getSheet(errorSheetName) != null; suffix++) {
            errorSheetName = ERROR_SHEET_NAME + suffix;
        }
        Sheet errorSheet = workbook.createSheet(errorSheetName);
        for (int i = 0; i < errors.size(); i++) {
            ReportImportDataErrorInfo info = errors.get(i);
            // One row per error in the order added: sheet name, for a cell error its reference
            // (row 4, column 2 gives C5), then the description.
            Row row = errorSheet.createRow(i);
            row.createCell(0).setCellValue(info.getSheetName());
            if (info.isCellError()) {
                row.createCell(1).setCellValue(new org.apache.poi.ss.util.CellReference(info.getRow(), info.getCol()).formatAsString());
            }
            row.createCell(2).setCellValue(info.getErrorDesc());
        }
        String name = fileName == null ? String.valueOf(workBookIndex) : fileName;
        // Drops the last extension: book.xlsx gives book, a.b.xlsx gives a.b, and .xlsx, with its
        // dot at 0, stays whole.
        int dot = name.lastIndexOf('.');
        errorWorkBookMap.put(dot > 0 ? name.substring(0, dot) : name, workbook);
    }
}

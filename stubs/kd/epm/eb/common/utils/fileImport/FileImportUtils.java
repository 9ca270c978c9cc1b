// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
// Rows and cells are got or created; a cell's text is its string, a whole number without ".0", or a boolean; an import
// template (createImportTemplate) has the sheet title in row 0, the columns' field keys in row 1 and their titles in
// row 2 (data from row 3), and saveFileAsUrl puts a workbook into the temp-file cache.
package kd.epm.eb.common.utils.fileImport;

import java.io.InputStream;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FileImportUtils {

    private ImportEntity importEntity;

    public FileImportUtils(Object importEntity) {
        this.importEntity = (ImportEntity) importEntity;
    }

    public FileImportUtils() {
    }

    public static FileImportUtils getInstance(ImportEntity templateData) {
        return new FileImportUtils(templateData);
    }

    public XSSFWorkbook createImportTemplate() {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet(importEntity.getSheetName() == null ? "Sheet1"
                : org.apache.poi.ss.util.WorkbookUtil.createSafeSheetName(importEntity.getSheetName()));
        setCellStringValue(getCell(getRow(sheet, 0), 0), importEntity.getSheetName());
        for (java.util.Map.Entry<String, kd.epm.eb.common.utils.fileImport.entity.Header> column : importEntity.getSheetHeaderMap().entrySet()) {
            int index = Integer.parseInt(column.getKey());
            setCellStringValue(getCell(getRow(sheet, 1), index), column.getValue().getColumnNum());
            setCellStringValue(getCell(getRow(sheet, 2), index), column.getValue().getHeader());
        }
        getRow(sheet, 1).setZeroHeight(true);
        return workbook;
    }

    public Row getRow(Sheet sheet, int rowNum) {
        Row row = sheet.getRow(rowNum);
        return row != null ? row : sheet.createRow(rowNum);
    }

    public Cell getCell(Row row, int colIndex) {
        Cell cell = row.getCell(colIndex);
        return cell != null ? cell : row.createCell(colIndex);
    }

    public int getRealCount(Sheet uploadBookSheet, int startRowIndex, int columnCount) {
        return 0;
    }

    public static FileImportUtils getInstance() {
        return new FileImportUtils();
    }

    public boolean checkTemplate(XSSFSheet sheet) {
        return false;
    }

    public void createImportSheetIndex(XSSFWorkbook errorBook, int sheetIndex) {
    }

    public boolean isNullRow(Object row) {
        return false;
    }

    public Row getRow(XSSFSheet sheet, int rowNum) {
        return getRow((Sheet) sheet, rowNum);
    }

    public Row createErrorRowByTemplate(XSSFWorkbook errorBook, Row row) {
        return null;
    }

    public void writeErrorTip(Row errorRow, String errorTip) {
    }

    public void setCellStringValue(Object cell, Object value) {
        ((Cell) cell).setCellValue(value == null ? null : value.toString());
    }

    public String getCellStringValue(Object cell) {
        if (cell == null) {
            return "";
        }
        Cell c = (Cell) cell;
        switch (c.getCellType()) {
            case NUMERIC:
                double d = c.getNumericCellValue();
                return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
            case BOOLEAN:
                return String.valueOf(c.getBooleanCellValue());
            case STRING:
                return c.getStringCellValue().trim();
            default:
                return "";
        }
    }

    public void setColumnFormatAsCombo(XSSFSheet xssfSheet, int range, String[] items) {
    }

    public void setCellTips(Cell titleCell, Object tips) {
    }

    public void resetCellMaxTextLength() {
    }

    public void setCellTips(XSSFCell cell, Object tips) {
    }

    public void downloadErrorFile(InputStream inputStream, Object view, String fileName) {
    }

    public String saveFileAsUrl(Object importTemplate, Object templateName) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try {
            ((org.apache.poi.ss.usermodel.Workbook) importTemplate).write(bytes);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(String.valueOf(templateName) + ".xlsx",
                new java.io.ByteArrayInputStream(bytes.toByteArray()), 7200);
    }

    public CellStyle createCellstyle(XSSFCell xssfCell) {
        return null;
    }

    public Font createXSSFFont(XSSFCell xssfCell) {
        return null;
    }

    public void setFontColor(CellStyle cellstyle, Font xssfFont, IndexedColors indexedColors) {
    }

    public void setBackgroundColor(CellStyle cellStyle, IndexedColors indexedColors) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; setCellValue writes a value as text
// into a cell (of a sheet's row and column, made where missing) with the given style.
package kd.epm.eb.common.applyTemplate.helper;

import java.util.HashMap;
import java.util.List;
import kd.epm.eb.common.applyTemplate.entity.dto.DimRangeImportTemplate;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelHelper {

    public static void setCellValue(XSSFSheet tempSheet, Object textCellStyle, int rowIndex, int colIndex, Object value) {
        XSSFRow row = tempSheet.getRow(rowIndex) != null ? tempSheet.getRow(rowIndex) : tempSheet.createRow(rowIndex);
        setCellValue(row.getCell(colIndex) != null ? row.getCell(colIndex) : row.createCell(colIndex), (CellStyle) textCellStyle, value);
    }

    public static DimRangeImportTemplate createImportTemplateNew(List dimCfgList, HashMap relationship, HashMap hcolumnkeyMap) {
        return null;
    }

    public static XSSFWorkbook createExportXssfWorkNew(DimRangeImportTemplate importTemplate, HashMap hcolumnkeyMap) {
        return null;
    }

    public static XSSFRow createXssfRow(XSSFSheet sheetAt, int rowIndex) {
        return null;
    }

    public static DimRangeImportTemplate createImportTemplate(List dimCfgList) {
        return null;
    }

    public static XSSFCell createXssfCell(XSSFRow xssfRow, int colIndex) {
        return null;
    }

    public static Object convertCellValueToString(XSSFCell xssfCell) {
        return null;
    }

    public static void setCellValue(Object cell, CellStyle textCellStyle, Object localeValue) {
        org.apache.poi.ss.usermodel.Cell target = (org.apache.poi.ss.usermodel.Cell) cell;
        target.setCellValue(localeValue == null ? "" : String.valueOf(localeValue));
        if (textCellStyle != null) {
            target.setCellStyle(textCellStyle);
        }
    }

    public static void downloadExcel(XSSFWorkbook importTemplateExcelBook, Object fileName, Object view) throws java.io.IOException {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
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

    public static void setCellValue(XSSFSheet tempSheet, Object textCellStyle, int value, int value2, Object string) {
    }

    public static DimRangeImportTemplate createImportTemplateNew(List dimCfgList, HashMap relationship, HashMap hcolumnkeyMap) {
        return null;
    }

    public static XSSFWorkbook createExportXssfWorkNew(DimRangeImportTemplate importTemplate, HashMap hcolumnkeyMap) {
        return null;
    }

    public static XSSFRow createXssfRow(XSSFSheet sheetAt, int value) {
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
    }

    public static void downloadExcel(XSSFWorkbook importTemplateExcelBook, Object object, Object view) throws java.io.IOException {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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

    public FileImportUtils(Object importEntity) {
    }

    public FileImportUtils() {
    }

    public static FileImportUtils getInstance(ImportEntity templateData) {
        return null;
    }

    public XSSFWorkbook createImportTemplate() {
        return null;
    }

    public Row getRow(Sheet sheet, int rowNum) {
        return null;
    }

    public Cell getCell(Row row, int value) {
        return null;
    }

    public int getRealCount(Sheet uploadBookSheet, int value, int value2) {
        return 0;
    }

    public static FileImportUtils getInstance() {
        return new FileImportUtils();
    }

    public boolean checkTemplate(XSSFSheet sheet) {
        return false;
    }

    public void createImportSheetIndex(XSSFWorkbook errorBook, int value) {
    }

    public boolean isNullRow(Object row) {
        return false;
    }

    public Row getRow(XSSFSheet sheet, int value) {
        return null;
    }

    public Row createErrorRowByTemplate(XSSFWorkbook errorBook, Row row) {
        return null;
    }

    public void writeErrorTip(Row errorRow, String errorTip) {
    }

    public void setCellStringValue(Object cell, Object string) {
    }

    public String getCellStringValue(Object cell) {
        return null;
    }

    public void setColumnFormatAsCombo(XSSFSheet xssfSheet, int range, String[] strings) {
    }

    public void setCellTips(Cell titleCell, Object object) {
    }

    public void resetCellMaxTextLength() {
    }

    public void setCellTips(XSSFCell cell1, Object object) {
    }

    public void downloadErrorFile(InputStream inputStream, Object view, String fileName) {
    }

    public String saveFileAsUrl(Object importTemplate, Object templateName) {
        return null;
    }

    public CellStyle createCellstyle(XSSFCell xssfCell) {
        return null;
    }

    public Font createXSSFFont(XSSFCell xssfCell) {
        return null;
    }

    public void setFontColor(CellStyle cellstyle, Font xssfFont, IndexedColors indexedColors) {
    }

    public void setBackgroundColor(CellStyle cellstyle1, IndexedColors indexedColors) {
    }
}

package kd.epm.eb.formplugin.report.excel.helper;

import java.util.List;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;

public class ExcelXlsxReader {

    public ExcelXlsxReader() {
    }

    public void setStylesTable(StylesTable stylesTable) {
    }

    public void setSst(SharedStrings sharedStringsTable) {
    }

    public void setCurCol(int value) {
    }

    public void setCurRow(int value) {
    }

    public void setTElement(boolean flag) {
    }

    public void setTotalCellSize(int value) {
    }

    public void setMaxReadCellCount(Object maxCellCount) {
    }

    public List<List<ImportCell>> getCurrentSheetTableData() {
        return null;
    }
}

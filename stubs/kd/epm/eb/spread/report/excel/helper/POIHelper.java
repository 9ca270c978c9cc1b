// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.report.excel.helper;

import kd.epm.eb.spread.control.POISpreadContainer;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class POIHelper {

    public POIHelper() {
    }

    public static Object getCellValue(Cell cell) {
        return null;
    }

    public static void setCellValue(XSSFSheet sheet, int rowIndex, int colIndex, Object cellValue) {
    }

    public static void shiftRows(int startRow, int lastRowNum, int moveCount, Sheet sheet, POISpreadContainer poiSpreadContainer, boolean flag) {
    }

    public static int getLastFilledColumn(Sheet sheetAt) {
        return 0;
    }

    public static Object getCellValue(XSSFCell cell) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import org.apache.poi.ss.usermodel.Sheet;

import kd.epm.eb.common.pojo.SheetPojo;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorkbookUtils {

    public static XSSFWorkbook getXssfWorkbook(SheetPojo sheetPojo) {
        return null;
    }

    public static java.util.List<java.util.List<kd.epm.eb.common.pojo.ExcelCellPojo>> getExcelCellPojoRowList(Sheet sheet, int maxColumnInt) {
        return null;
    }

    public static org.apache.poi.ss.usermodel.Workbook getWorkbook(String urlString) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.excel;

import java.util.List;
import kd.bos.form.IFormView;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WriteExcelUtil {

    public static void moveColumns(Sheet sheet, int value, int value2) {
    }

    public static void writeExcel(IFormView formView, List data, String fileName) {
    }

    public static void downFile(IFormView formView, Workbook fileBook, Object fileName) {
    }

    public static Row getOrCreateRow(int rowIndex, Sheet sheet) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.utils.excel;

import java.io.InputStream;
import java.util.List;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BgExcelReader {

    public static BgExcelReader getInstance() {
        return new BgExcelReader();
    }

    public List<List<String>> read(int value, int value2, int endColIndex) {
        return null;
    }

    public List<List<String>> readString(int value, int value2, int value3) {
        return null;
    }

    public org.apache.poi.ss.usermodel.Sheet getSheet() {
        return null;
    }

    public BgExcelReader readByWorkbook(Workbook workbook) {
        return null;
    }

    public BgExcelReader readByWorkbook(XSSFWorkbook workbook) {
        return null;
    }

    public BgExcelReader readByInputstream(InputStream inputStream) {
        return null;
    }
}

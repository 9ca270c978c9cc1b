// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.pojo.SheetPojo;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorkbookUtils {

    public static XSSFWorkbook getXssfWorkbook(SheetPojo sheetPojo) {
        return null;
    }
}

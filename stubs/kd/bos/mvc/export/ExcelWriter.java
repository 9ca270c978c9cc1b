// Stand-in, not the real class: only what this project calls; getRow gives the sheet's row of that index, made if missing.
package kd.bos.mvc.export;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public class ExcelWriter {

    public static SXSSFRow getRow(SXSSFSheet sheet, Object rowIndex) {
        int index = ((Number) rowIndex).intValue();
        SXSSFRow row = sheet.getRow(index);
        return row != null ? row : sheet.createRow(index);
    }
}

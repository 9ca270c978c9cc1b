// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.export;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public class ExcelWriter {

    public static SXSSFRow getRow(SXSSFSheet sheet, Object rowIndex) {
        return null;
    }
}

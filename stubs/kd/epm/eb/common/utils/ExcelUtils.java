// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtils {

    public static Point pos2Point(Object posStr) {
        return null;
    }

    public static boolean isInDimRange(RangeModel rangeSelect, RangeModel dimRange) {
        return false;
    }

    public static String int2pos(Integer colIndex) {
        return null;
    }

    public static void xlsx2xls(XSSFWorkbook xSSFWorkbook, HSSFWorkbook hSSFWorkbook) {
    }

    public static void xlsx2xls(SXSSFWorkbook sXSSFWorkbook, HSSFWorkbook hSSFWorkbook) {
    }

    public static boolean isOverlap(Object areaRange, String tarArea) {
        return false;
    }

    public static String checkPosValidata(String string, String string2, String startPosition) {
        return null;
    }

    public static String xy2Pos(Object integer, Object integer2) {
        return null;
    }

    public static int pos2X(Object areaRangeStart) {
        return 0;
    }
}

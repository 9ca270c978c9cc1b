// Stand-in, not the real class: only what this project calls, with plain defaults; cell positions ("B3") and
// points (x = column from 0, y = row from 0) convert both ways.
package kd.epm.eb.common.utils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtils {

    public static Point pos2Point(Object posStr) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-Za-z]+)(\\d+)").matcher(String.valueOf(posStr));
        return m.matches() ? new Point(pos2X(m.group(1)), Integer.parseInt(m.group(2)) - 1) : null;
    }

    public static boolean isInDimRange(RangeModel rangeSelect, RangeModel dimRange) {
        return false;
    }

    public static String int2pos(Integer colIndex) {
        StringBuilder letters = new StringBuilder();
        for (int i = colIndex; i >= 0; i = i / 26 - 1) {
            letters.insert(0, (char) ('A' + i % 26));
        }
        return letters.toString();
    }

    public static void xlsx2xls(XSSFWorkbook xssfWb, HSSFWorkbook hssfWb) {
    }

    public static void xlsx2xls(SXSSFWorkbook xssfWb, HSSFWorkbook hssfWb) {
    }

    public static boolean isOverlap(Object areaRange, String tarArea) {
        return false;
    }

    public static String checkPosValidata(String startPos, String endPos, String startPosition) {
        return null;
    }

    public static String xy2Pos(Object x, Object y) {
        return int2pos(Integer.parseInt(String.valueOf(x))) + (Integer.parseInt(String.valueOf(y)) + 1);
    }

    public static int pos2X(Object areaRangeStart) {
        int x = 0;
        for (char c : String.valueOf(areaRangeStart).replaceAll("\\d", "").toUpperCase().toCharArray()) {
            x = x * 26 + (c - 'A' + 1);
        }
        return x - 1;
    }
}

// Stand-in, not the real class: only what this project calls; ranges of a sheet (A2:B3): isInArea whether the first lies within
// the second, getGreenIndex a range's start column and row and end column and row (from 0).
package kd.epm.eb.common.utils;

public class SpreadAreaUtil {

    public static boolean isInArea(String key, String newArea) {
        int[] inner = getGreenIndex(key);
        int[] outer = getGreenIndex(newArea);
        return inner != null && outer != null && inner[0] >= outer[0] && inner[1] >= outer[1] && inner[2] <= outer[2] && inner[3] <= outer[3];
    }

    public static int[] getGreenIndex(Object areaRange) {
        String[] ends = areaRange == null ? new String[0] : String.valueOf(areaRange).split(":");
        Point start = ends.length == 2 ? ExcelUtils.pos2Point(ends[0]) : null;
        Point end = ends.length == 2 ? ExcelUtils.pos2Point(ends[1]) : null;
        return start == null || end == null ? null : new int[] {start.x, start.y, end.x, end.y};
    }
}

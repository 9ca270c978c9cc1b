// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class SpreadAreaUtil {

    public static boolean isInArea(String key, String newArea) {
        return false;
    }

    public static int[] getGreenIndex(Object areaRange) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class NumberCheckUtils {

    public static String checkNumberRule(Object object) {
        return null;
    }

    public static boolean checkNumber(String number) {
        return false;
    }

    public static boolean checkName(String name) {
        return false;
    }

    public static boolean checkNumberExist(Object name, Object qFilters1, Object longValue) {
        return false;
    }
}

// Stand-in, not the real class: checkNumber and checkName follow the rules their callers' messages state; the rest are plain defaults.
package kd.epm.eb.common.utils;

public class NumberCheckUtils {

    public static String checkNumberRule(Object object) {
        return null;
    }

    /** Half-width digits, letters, '.', '_' and '-', starting with a digit or letter, no two dots in a row. */
    public static boolean checkNumber(String number) {
        return number != null && number.matches("[0-9A-Za-z][0-9A-Za-z._-]*") && !number.contains("..");
    }

    /** As checkNumber, with Chinese characters, spaces and round brackets allowed too. */
    public static boolean checkName(String name) {
        return name != null && name.matches("[0-9A-Za-z\\u4e00-\\u9fa5][0-9A-Za-z\\u4e00-\\u9fa5._\\- ()]*") && !name.contains("..");
    }

    public static boolean checkNumberExist(Object name, Object qFilters1, Object longValue) {
        return false;
    }
}

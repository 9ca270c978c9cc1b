// Stand-in, not the real class: only what this project calls; isNumber: a text of a whole or decimal number.
package kd.epm.eb.common.utils;

public class NumberUtils {

    public static boolean isNumber(String text) {
        return text != null && text.matches("[-+]?\\d+(\\.\\d+)?");
    }
}

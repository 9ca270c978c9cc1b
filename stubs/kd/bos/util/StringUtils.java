// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(Object string) {
        return false;
    }

    public static boolean isBlank(Object focusNodeId) {
        return false;
    }

    public static boolean isEmpty(Object tabName) {
        return false;
    }

    public static String[] split(String expr, boolean flag, char value, char value2, char value3, char value4, char value5, char value6) {
        return null;
    }
}

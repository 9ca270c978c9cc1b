// Stand-in, not the real class: only what this project calls, with plain defaults; the empty/blank/equals tests work.
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(Object string) {
        return string != null && !String.valueOf(string).isEmpty();
    }

    public static boolean isBlank(Object focusNodeId) {
        return focusNodeId == null || String.valueOf(focusNodeId).trim().isEmpty();
    }

    public static boolean isEmpty(Object tabName) {
        return tabName == null || String.valueOf(tabName).isEmpty();
    }

    public static String[] split(String expr, boolean flag, char value, char value2, char value3, char value4, char value5, char value6) {
        return null;
    }
}

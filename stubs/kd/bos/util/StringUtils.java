// Stand-in, not the real class: only what this project calls, with plain defaults; the empty/blank/equals tests work.
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(Object value) {
        return value != null && !String.valueOf(value).isEmpty();
    }

    public static boolean isBlank(Object focusNodeId) {
        return focusNodeId == null || String.valueOf(focusNodeId).trim().isEmpty();
    }

    public static boolean isEmpty(Object tabName) {
        return tabName == null || String.valueOf(tabName).isEmpty();
    }

    public static String[] split(String expr, boolean flag, char plus, char minus, char multiply, char divide, char openParen, char closeParen) {
        return null;
    }
}

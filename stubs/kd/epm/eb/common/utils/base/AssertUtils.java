// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

public class AssertUtils {

    public static void isBlank(CharSequence p0, String p1) {
    }

    public static void maxLength(String p0, int p1, CharSequence p2) {
    }

    public static void maxLength(String p0, int p1, String p2) {
    }
}

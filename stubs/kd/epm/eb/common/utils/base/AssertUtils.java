// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

public class AssertUtils {

    public static void isBlank(CharSequence value, String message) {
    }

    public static void maxLength(String label, int maxLength, CharSequence value) {
    }

    public static void maxLength(String label, int maxLength, String value) {
    }
}

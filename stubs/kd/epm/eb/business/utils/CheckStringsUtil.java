// Stand-in, not the real class: only what this project calls, with plain defaults; checkNumber, checkNumber4, check, checkRegEx3 and
// checkAllowNumStart* apply the rules their callers' messages state.
package kd.epm.eb.business.utils;

public class CheckStringsUtil {

    /** Letters, digits and underscores only, not starting or ending with an underscore. */
    public static boolean checkNumber4(String number) {
        return number != null && number.matches("[A-Za-z0-9]([A-Za-z0-9_]*[A-Za-z0-9])?");
    }

    /** Letters, Chinese characters and digits only. */
    public static boolean checkRegEx3(String catalog) {
        return catalog != null && catalog.matches("[A-Za-z0-9\\u4e00-\\u9fa5]+");
    }

    /** A number has letters, digits and dots only, no two dots in a row and no dot at either end. */
    public static boolean checkNumber(Object number) {
        return number != null && number.toString().matches("[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*");
    }

    /** Half-width letters and digits only, not starting with a digit. */
    public static boolean check(String number) {
        return number != null && number.matches("[A-Za-z][A-Za-z0-9]*");
    }

    /** Half-width letters and digits only. */
    public static boolean checkAllowNumStart(String number) {
        return number != null && number.matches("[A-Za-z0-9]+");
    }

    public static boolean checkAllowNumStartForCustonProperty(Object custom_number) {
        return custom_number != null && checkAllowNumStart(custom_number.toString());
    }
}

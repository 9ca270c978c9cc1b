// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.utils;

public class CheckStringsUtil {

    public static boolean checkNumber4(String number) {
        return false;
    }

    public static boolean checkRegEx3(String catalog) {
        return false;
    }

    public static boolean checkNumber(Object number) {
        return false;
    }

    public static boolean check(String number) {
        return false;
    }

    public static boolean checkAllowNumStart(String number) {
        return false;
    }

    public static boolean checkAllowNumStartForCustonProperty(Object custom_number) {
        return false;
    }
}

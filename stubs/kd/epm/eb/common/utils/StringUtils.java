// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.HashMap;

public class StringUtils {

    public static boolean isNotEmpty(Object string) {
        return false;
    }

    public static boolean isEmpty(Object string) {
        return false;
    }

    public static boolean equals(Object string, Object sourceNodeNum) {
        return false;
    }

    public static String[] split(String orDefault, String string) {
        return null;
    }

    public static String join(Object collection, String split) {
        return null;
    }

    public static String toNoEmptyString(Object detail) {
        return null;
    }

    public static boolean isNumeric(String id) {
        return false;
    }

    public static boolean notEquals(String rootMemberNumber, Object string) {
        return false;
    }

    public static String replace(String searchText, HashMap replaceArgs) {
        return null;
    }

    public static boolean include(String _number, String and) {
        return false;
    }

    public static String join(Object collection, char value) {
        return null;
    }
}

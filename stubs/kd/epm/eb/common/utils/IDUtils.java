// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Set;

public class IDUtils {

    public static boolean isEmptyLong(Object modelId) {
        return false;
    }

    public static boolean isNotEmptyLong(Object modelId) {
        return false;
    }

    public static boolean isNull(Object bizRangeId) {
        return false;
    }

    public static Object toStringCollection(Set filterSet) {
        return null;
    }

    public static boolean isNotNull(Object modelId) {
        return false;
    }

    public static boolean equals(Object parentDecomposeOrgId, Object orgId) {
        return false;
    }

    public static String toString(Object index) {
        return null;
    }

    public static List<String> toStrings(List selectedIds) {
        return null;
    }

    public static List<Long> $toLongs(Object object) {
        return null;
    }

    public static <T extends java.util.Collection<Long>> T toLongs(Object strings) {
        return null;
    }

    public static Long toLong(Object i) {
        return null;
    }

    public static boolean isEmptyObj(Object viewStr) {
        return false;
    }
}

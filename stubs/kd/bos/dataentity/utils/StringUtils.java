// Stand-in, not the real class: only what this project calls, with plain defaults; the empty/blank/equals tests work, and
// join of an array with a separator.
package kd.bos.dataentity.utils;

import java.io.Serializable;
import java.util.List;

public class StringUtils {

    public static boolean isEmpty(Object args) {
        return args == null || String.valueOf(args).isEmpty();
    }

    public static String substring(String errStr, int value) {
        return null;
    }

    public static String join(String string, Object fileName, String string2, Object toModelID, String string3, Object object, String string4, String dataSource, String string5, int value, String string6) {
        return null;
    }

    public static Object join(Object id, String string, Object number, String string2) {
        return null;
    }

    public static String join(String[] strings) {
        return null;
    }

    public static String join(String[] split, String string) {
        return null;
    }

    public static boolean equalsIgnoreCase(String key, String string) {
        return key == null ? string == null : string != null && String.valueOf(key).equalsIgnoreCase(String.valueOf(string));
    }

    public static boolean isNotBlank(Object viewId) {
        return viewId != null && !String.valueOf(viewId).trim().isEmpty();
    }

    public static String join(String string, Object fileName) {
        return null;
    }

    public static boolean isBlank(Object openFileId) {
        return openFileId == null || String.valueOf(openFileId).trim().isEmpty();
    }

    public static String join(Serializable[] serializables) {
        return null;
    }

    public static String join(Object[] objects, String string) {
        return objects == null ? null : java.util.Arrays.stream(objects).map(String::valueOf).collect(java.util.stream.Collectors.joining(string));
    }

    public static boolean equals(Object name, Object name2) {
        return java.util.Objects.equals(name, name2);
    }

    public static String join(List dimMemberIdList, String string) {
        return null;
    }

    public static boolean isNotEmpty(Object notNeedSubmit) {
        return notNeedSubmit != null && !String.valueOf(notNeedSubmit).isEmpty();
    }

    public static String[] split(String fbizmodelsString, String string) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls; the empty/blank/equals tests, join (the elements one after the
// other, or an array's or list's with a separator), substring and split work.
package kd.bos.dataentity.utils;

import java.io.Serializable;
import java.util.List;

public class StringUtils {

    public static boolean isEmpty(Object args) {
        return args == null || String.valueOf(args).isEmpty();
    }

    public static String substring(String errStr, int value) { // from that index (counted from the end when negative)
        return errStr == null ? null : errStr.substring(Math.min(errStr.length(), Math.max(0, value < 0 ? errStr.length() + value : value)));
    }

    /** The elements one after the other (a null one as ""), as the varargs join gives them. */
    private static String concat(Object... elements) {
        return elements == null ? null : java.util.Arrays.stream(elements).map(e -> e == null ? "" : String.valueOf(e)).collect(java.util.stream.Collectors.joining());
    }

    public static String join(String string, Object fileName, String string2, Object toModelID, String string3, Object object, String string4, String dataSource, String string5, int value, String string6) {
        return concat(string, fileName, string2, toModelID, string3, object, string4, dataSource, string5, value, string6);
    }

    public static Object join(Object id, String string, Object number, String string2) {
        return concat(id, string, number, string2);
    }

    public static String join(String[] strings) {
        return concat((Object[]) strings);
    }

    public static String join(String[] split, String string) {
        return join((Object[]) split, string);
    }

    public static boolean equalsIgnoreCase(String key, String string) {
        return key == null ? string == null : string != null && String.valueOf(key).equalsIgnoreCase(String.valueOf(string));
    }

    public static boolean isNotBlank(Object viewId) {
        return viewId != null && !String.valueOf(viewId).trim().isEmpty();
    }

    public static String join(String string, Object fileName) {
        return concat(string, fileName);
    }

    public static boolean isBlank(Object openFileId) {
        return openFileId == null || String.valueOf(openFileId).trim().isEmpty();
    }

    public static String join(Serializable[] serializables) {
        return concat((Object[]) serializables);
    }

    public static String join(Object[] objects, String string) {
        return objects == null ? null : java.util.Arrays.stream(objects).map(String::valueOf).collect(java.util.stream.Collectors.joining(string));
    }

    public static boolean equals(Object name, Object name2) {
        return java.util.Objects.equals(name, name2);
    }

    public static String join(List dimMemberIdList, String string) {
        return dimMemberIdList == null ? null : join(dimMemberIdList.toArray(), string);
    }

    public static boolean isNotEmpty(Object notNeedSubmit) {
        return notNeedSubmit != null && !String.valueOf(notNeedSubmit).isEmpty();
    }

    public static String[] split(String fbizmodelsString, String string) { // at any of the separator characters, no empty parts
        return fbizmodelsString == null ? null : java.util.Collections.list(string == null ? new java.util.StringTokenizer(fbizmodelsString)
                : new java.util.StringTokenizer(fbizmodelsString, string)).toArray(new String[0]);
    }
}

// Stand-in, not the real class: only what this project calls; the empty/blank/equals tests, join (the elements one after the
// other, or an array's or list's with a separator), substring and split work.
package kd.bos.dataentity.utils;

import java.io.Serializable;
import java.util.List;

public class StringUtils {

    public static boolean isEmpty(Object args) {
        return args == null || String.valueOf(args).isEmpty();
    }

    public static String substring(String errStr, int beginIndex) { // from that index (counted from the end when negative)
        return errStr == null ? null : errStr.substring(Math.min(errStr.length(), Math.max(0, beginIndex < 0 ? errStr.length() + beginIndex : beginIndex)));
    }

    /** The elements one after the other (a null one as ""), as the varargs join gives them. */
    private static String concat(Object... elements) {
        return elements == null ? null : java.util.Arrays.stream(elements).map(e -> e == null ? "" : String.valueOf(e)).collect(java.util.stream.Collectors.joining());
    }

    public static String join(String prefix, Object fileName, String fileSeparator, Object toModelID, String modelSeparator, Object existOrNew, String stateSeparator, String dataSource, String sizeLabel, int datasetSize, String suffix) {
        return concat(prefix, fileName, fileSeparator, toModelID, modelSeparator, existOrNew, stateSeparator, dataSource, sizeLabel, datasetSize, suffix);
    }

    public static Object join(Object id, String separator, Object number, String suffix) {
        return concat(id, separator, number, suffix);
    }

    public static String join(String[] parts) {
        return concat((Object[]) parts);
    }

    public static String join(String[] split, String separator) {
        return join((Object[]) split, separator);
    }

    public static boolean equalsIgnoreCase(String key, String other) {
        return key == null ? other == null : other != null && String.valueOf(key).equalsIgnoreCase(String.valueOf(other));
    }

    public static boolean isNotBlank(Object viewId) {
        return viewId != null && !String.valueOf(viewId).trim().isEmpty();
    }

    public static String join(String prefix, Object fileName) {
        return concat(prefix, fileName);
    }

    public static boolean isBlank(Object openFileId) {
        return openFileId == null || String.valueOf(openFileId).trim().isEmpty();
    }

    public static String join(Serializable[] parts) {
        return concat((Object[]) parts);
    }

    public static String join(Object[] parts, String separator) {
        return parts == null ? null : java.util.Arrays.stream(parts).map(String::valueOf).collect(java.util.stream.Collectors.joining(separator));
    }

    public static boolean equals(Object first, Object second) {
        return java.util.Objects.equals(first, second);
    }

    public static String join(List dimMemberIdList, String separator) {
        return dimMemberIdList == null ? null : join(dimMemberIdList.toArray(), separator);
    }

    public static boolean isNotEmpty(Object notNeedSubmit) {
        return notNeedSubmit != null && !String.valueOf(notNeedSubmit).isEmpty();
    }

    public static String[] split(String fbizmodelsString, String separatorChars) { // at any of the separator characters, no empty parts
        return fbizmodelsString == null ? null : java.util.Collections.list(separatorChars == null ? new java.util.StringTokenizer(fbizmodelsString)
                : new java.util.StringTokenizer(fbizmodelsString, separatorChars)).toArray(new String[0]);
    }
}

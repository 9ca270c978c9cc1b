// Stand-in, not the real class: emptiness and equality checks on texts, toNoEmptyString, join, split (at any of the separator
// characters), isNumeric (digits only), replace (each key a pattern, replaced by its value) and include (contains) work.
package kd.epm.eb.common.utils;

import java.util.HashMap;

public class StringUtils {

    public static boolean isNotEmpty(Object string) {
        return !isEmpty(string);
    }

    public static boolean isEmpty(Object string) {
        return string == null || string.toString().isEmpty();
    }

    public static boolean equals(Object string, Object sourceNodeNum) {
        return java.util.Objects.equals(string == null ? null : string.toString(), sourceNodeNum == null ? null : sourceNodeNum.toString());
    }

    public static String[] split(String orDefault, String string) {
        return kd.bos.dataentity.utils.StringUtils.split(orDefault, string);
    }

    public static String join(Object collection, String split) {
        if (collection == null) {
            return null;
        }
        Iterable<?> items = collection instanceof Object[] ? java.util.Arrays.asList((Object[]) collection) : (Iterable<?>) collection;
        java.util.StringJoiner joined = new java.util.StringJoiner(split);
        items.forEach(item -> joined.add(item == null ? "" : String.valueOf(item)));
        return joined.toString();
    }

    public static String toNoEmptyString(Object detail) {
        return detail == null ? "" : detail.toString();
    }

    public static boolean isNumeric(String id) {
        return id != null && id.matches("\\d+");
    }

    public static boolean notEquals(String rootMemberNumber, Object string) {
        return !equals(rootMemberNumber, string);
    }

    public static String replace(String searchText, HashMap replaceArgs) {
        String replaced = searchText;
        for (Object e : replaceArgs.entrySet()) {
            java.util.Map.Entry<?, ?> entry = (java.util.Map.Entry<?, ?>) e;
            replaced = replaced == null ? null : replaced.replaceAll(String.valueOf(entry.getKey()), java.util.regex.Matcher.quoteReplacement(String.valueOf(entry.getValue())));
        }
        return replaced;
    }

    public static boolean include(String _number, String and) {
        return _number != null && and != null && _number.contains(and);
    }

    public static String join(Object collection, char value) {
        return join(collection, String.valueOf(value));
    }
}

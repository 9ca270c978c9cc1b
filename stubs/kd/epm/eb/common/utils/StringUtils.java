// Stand-in, not the real class: emptiness and equality checks on texts, toNoEmptyString, join, split (at any of the separator
// characters), isNumeric (digits only), replace (each key a pattern, replaced by its value) and include (contains) work.
package kd.epm.eb.common.utils;

import java.util.HashMap;

public class StringUtils {

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean equals(Object value, Object sourceNodeNum) {
        return java.util.Objects.equals(value == null ? null : value.toString(), sourceNodeNum == null ? null : sourceNodeNum.toString());
    }

    public static String[] split(String orDefault, String separator) {
        return kd.bos.dataentity.utils.StringUtils.split(orDefault, separator);
    }

    public static String join(Object values, String split) {
        if (values == null) {
            return null;
        }
        Iterable<?> items = values instanceof Object[] ? java.util.Arrays.asList((Object[]) values) : (Iterable<?>) values;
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

    public static boolean notEquals(String rootMemberNumber, Object value) {
        return !equals(rootMemberNumber, value);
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

    public static String join(Object values, char value) {
        return join(values, String.valueOf(value));
    }
}

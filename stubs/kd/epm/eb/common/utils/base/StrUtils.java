// Stand-in, not the real class: only what this project calls, with plain defaults; format fills "{}" in order; getDbcString
// turns full-width characters into half-width ones, getIndexStringMap gives each index where one of the strings starts;
// getGlobalLongIdString a new id, as DB.genGlobalLongId; append joins its parts.
package kd.epm.eb.common.utils.base;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StrUtils {

    public static String getUuidIdWithDataString() {
        return null;
    }

    public static String getSimpleUuidIdString() {
        return null;
    }

    public static String format(String string, String string2, String traceIdString, Long modelIdLong, int i, int updateItemPojoListSizeInt) {
        return fmt(string, string2, traceIdString, modelIdLong, i, updateItemPojoListSizeInt);
    }

    public static Object append(Object object, double value, String string) {
        return String.valueOf(object) + value + string;
    }

    public static String format(String string, String string2, Object numberString, Object id) {
        return fmt(string, string2, numberString, id);
    }

    public static Object getBase64unEncodeString(Object object) {
        return null;
    }

    public static String format(String string, Object commonComponentIdString) {
        return fmt(string, commonComponentIdString);
    }

    public static String getDataString() {
        return null;
    }

    public static Object join(String string, Collection subtractCollection) {
        return null;
    }

    public static String getBase64EncodeString(Object infoHtmlString) {
        return null;
    }

    public static String getDbcString(String formulastringString) {
        StringBuilder half = new StringBuilder(formulastringString.length());
        for (char c : formulastringString.toCharArray()) {
            half.append(c == '\u3000' ? ' ' : c >= '\uFF01' && c <= '\uFF5E' ? (char) (c - 0xFEE0) : c);
        }
        return half.toString();
    }

    public static Map<Integer, String> getIndexStringMap(String formulastringString, Set toolEnumStringSet) {
        Map<Integer, String> indexStringMap = new java.util.TreeMap<>();
        for (Object item : toolEnumStringSet) {
            String string = String.valueOf(item);
            for (int i = formulastringString.indexOf(string); !string.isEmpty() && i >= 0; i = formulastringString.indexOf(string, i + 1)) {
                indexStringMap.put(i, string);
            }
        }
        return indexStringMap;
    }

    public static String format(String string, String string2, Object idLong, Object numberString, Object statusString, Object bizctrlrangeidLong, String string3) {
        return fmt(string, string2, idLong, numberString, statusString, bizctrlrangeidLong, string3);
    }

    public static String format(String string, String string2, Object idLong, Object numberString, Object statusString, Object bizctrlrangeidLong, Throwable throwable) {
        return fmt(string, string2, idLong, numberString, statusString, bizctrlrangeidLong, throwable);
    }

    public static Object join(String string, Set moreThanOneRuleNumberStringSet) {
        return null;
    }

    public static Object join(String string, List ruleIdLongList) {
        return null;
    }

    public static String format(String string, Object object, Object rightDimNumber) {
        return fmt(string, object, rightDimNumber);
    }

    /** Replaces each "{}" of the pattern with the next argument. */
    private static String fmt(String pattern, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        int at;
        while ((at = pattern.indexOf("{}", from)) >= 0 && argIndex < args.length) {
            sb.append(pattern, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        return sb.append(pattern.substring(from)).toString();
    }

    public static String getGlobalLongIdString() {
        return String.valueOf(kd.bos.db.DB.genGlobalLongId());
    }
}

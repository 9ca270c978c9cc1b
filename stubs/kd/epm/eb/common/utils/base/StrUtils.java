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

    public static String format(String pattern, String keyString, String traceIdString, Long modelIdLong, int index, int updateItemPojoListSizeInt) {
        return fmt(pattern, keyString, traceIdString, modelIdLong, index, updateItemPojoListSizeInt);
    }

    public static Object append(Object prefix, double value, String suffix) {
        return String.valueOf(prefix) + value + suffix;
    }

    public static String format(String pattern, String keyString, Object numberString, Object id) {
        return fmt(pattern, keyString, numberString, id);
    }

    public static Object getBase64unEncodeString(Object encodedString) {
        return null;
    }

    public static String format(String pattern, Object commonComponentIdString) {
        return fmt(pattern, commonComponentIdString);
    }

    public static String getDataString() {
        return null;
    }

    public static Object join(String separator, Collection subtractCollection) {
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
            String toolEnumString = String.valueOf(item);
            for (int i = formulastringString.indexOf(toolEnumString); !toolEnumString.isEmpty() && i >= 0; i = formulastringString.indexOf(toolEnumString, i + 1)) {
                indexStringMap.put(i, toolEnumString);
            }
        }
        return indexStringMap;
    }

    public static String format(String pattern, String typeString, Object idLong, Object numberString, Object statusString, Object bizctrlrangeidLong, String messageString) {
        return fmt(pattern, typeString, idLong, numberString, statusString, bizctrlrangeidLong, messageString);
    }

    public static String format(String pattern, String typeString, Object idLong, Object numberString, Object statusString, Object bizctrlrangeidLong, Throwable throwable) {
        return fmt(pattern, typeString, idLong, numberString, statusString, bizctrlrangeidLong, throwable);
    }

    public static Object join(String separator, Set moreThanOneRuleNumberStringSet) {
        return null;
    }

    public static Object join(String separator, List ruleIdLongList) {
        return null;
    }

    public static String format(String pattern, Object firstValue, Object rightDimNumber) {
        return fmt(pattern, firstValue, rightDimNumber);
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

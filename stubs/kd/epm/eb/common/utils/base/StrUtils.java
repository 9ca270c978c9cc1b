// Stand-in, not the real class: only what this project calls, with plain defaults.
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

    public static Object format(String string, String string2, String traceIdString, Long modelIdLong, int i, int updateItemPojoListSizeInt) {
        return null;
    }

    public static Object append(Object object, double value, String string) {
        return null;
    }

    public static Object format(String string, String string2, Object numberString, Object id) {
        return null;
    }

    public static Object getBase64unEncodeString(Object object) {
        return null;
    }

    public static String format(String string, Object commonComponentIdString) {
        return null;
    }

    public static String getDataString() {
        return null;
    }

    public static Object join(String string, Collection subtractCollection) {
        return null;
    }

    public static Object getBase64EncodeString(Object infoHtmlString) {
        return null;
    }

    public static String getDbcString(String formulastringString) {
        return null;
    }

    public static Map<Integer, String> getIndexStringMap(String formulastringString, Set toolEnumStringSet) {
        return null;
    }

    public static Object format(String string, String string2, Object idLong, Object numberString, Object statusString, Object bizctrlrangeidLong, String string3) {
        return null;
    }

    public static Object format(String string, String string2, Object idLong, Object numberString, Object statusString, Object bizctrlrangeidLong, Throwable throwable) {
        return null;
    }

    public static Object join(String string, Set moreThanOneRuleNumberStringSet) {
        return null;
    }

    public static Object join(String string, List ruleIdLongList) {
        return null;
    }

    public static String format(String string, Object object, Object rightDimNumber) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MetricUtils {

    public static boolean isNumeric(Object index) {
        return false;
    }

    public static DynamicObjectCollection getMetricsByNumber(Long modelId, Set set) {
        return null;
    }

    public static Integer formatStr2Decimal(Object fm) {
        return null;
    }

    public static DynamicObjectCollection getMetricsByDataType(Long modelId, Object object) {
        return null;
    }

    public static String decimal2FormatStr(Object v) {
        return null;
    }

    public static boolean isString(Object datatype) {
        return false;
    }

    public static java.util.Set<String> getMetricNumberHasAgg(Long modelId) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; isNumeric/isString tell a metric's
// data type (the index of MetricDataTypeEnum: CURRENCY, RATE, NONMONETARY are numbers, TEXT is text).
package kd.epm.eb.common.utils;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MetricUtils {

    public static boolean isNumeric(Object index) {
        return index != null && java.util.Set.of(kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.CURRENCY.getIndex(),
                kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.RATE.getIndex(), kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.NONMONETARY.getIndex()).contains(index.toString());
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
        return datatype != null && kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.TEXT.getIndex().equals(datatype.toString());
    }

    public static java.util.Set<String> getMetricNumberHasAgg(Long modelId) {
        return null;
    }
}

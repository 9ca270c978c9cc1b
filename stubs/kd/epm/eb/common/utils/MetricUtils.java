// Stand-in, not the real class: only what this project calls, with plain defaults; isNumeric/isString tell a metric's
// data type (the index of MetricDataTypeEnum: CURRENCY, RATE, NONMONETARY are numbers, TEXT is text); getMetricsByDataType
// gives the model's metric members of the data types; decimal2FormatStr the number format of that many decimals.
package kd.epm.eb.common.utils;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MetricUtils {

    public static boolean isNumeric(Object index) {
        return index != null && java.util.Set.of(kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.CURRENCY.getIndex(),
                kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.RATE.getIndex(), kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.NONMONETARY.getIndex()).contains(index.toString());
    }

    public static DynamicObjectCollection getMetricsByNumber(Long modelId, Set numbers) {
        return null;
    }

    public static Integer formatStr2Decimal(Object fm) {
        return null;
    }

    /** The model's metric members (epm_metricmembertree) of these data types. */
    public static DynamicObjectCollection getMetricsByDataType(Long modelId, Object dataTypes) {
        DynamicObjectCollection found = new DynamicObjectCollection();
        kd.bos.runner.Store.find("epm_metricmembertree", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0).stream()
                .filter(m -> ((java.util.Collection<?>) dataTypes).contains(m.getString("datatype"))).forEach(found::add);
        return found;
    }

    /** The number format of that many decimals ("#,##0.00" for 2). */
    public static String decimal2FormatStr(Object v) {
        int decimals = v == null ? 0 : Integer.parseInt(v.toString());
        return decimals > 0 ? "#,##0." + "0".repeat(decimals) : "#,##0";
    }

    public static boolean isString(Object datatype) {
        return datatype != null && kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.TEXT.getIndex().equals(datatype.toString());
    }

    public static java.util.Set<String> getMetricNumberHasAgg(Long modelId) {
        return null;
    }
}

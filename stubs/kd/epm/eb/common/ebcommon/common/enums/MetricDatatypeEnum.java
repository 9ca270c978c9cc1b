// Stand-in, not the real class: only what this project calls; getIndex is the metric data type's stored value, the same as
// kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum gives it (DATA the date type, CURRENT currency, NOT_CURRENT non-monetary).
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

public enum MetricDatatypeEnum {
    TEXT(MetricDataTypeEnum.TEXT), DATA(MetricDataTypeEnum.DATE), ENUM(MetricDataTypeEnum.ENUM), CURRENT(MetricDataTypeEnum.CURRENCY),
    NOT_CURRENT(MetricDataTypeEnum.NONMONETARY), RATE(MetricDataTypeEnum.RATE);

    private final MetricDataTypeEnum type;

    MetricDatatypeEnum(MetricDataTypeEnum type) {
        this.type = type;
    }

    public Object getIndex() {
        return type.getIndex();
    }
}

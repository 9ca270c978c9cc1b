// Stand-in, not the real class: only what this project calls, with plain defaults (values: none).
package kd.epm.eb.common.enums.ruleFunctionEnums;

import java.util.List;

public class PeriodEnum {

    public static List<PeriodEnum> values() {
        return new java.util.ArrayList<>();
    }

    public String getName() {
        return null;
    }

    public Object getKey() {
        return null;
    }

    public static PeriodEnum getEnumByKey(String specifiedperiod) {
        return null;
    }
}

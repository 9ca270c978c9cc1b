// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum RulePeriodClassifyEnum {
    IS_DETAIL_TO_MONTH, IS_DETAIL_TO_QUARTER, IS_DETAIL_TO_HALF_YEAR;

    public static RulePeriodClassifyEnum valueOfIndex(String periodclassifyIndex) {
        return null;
    }

    public String getName() {
        return null;
    }

    public static RulePeriodClassifyEnum valueOfName(String periodClassify) {
        return null;
    }

    public Object getIndex() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; a constant's name is its own name
// (no texts here), its index its position from 0 as text (what a rule record keeps).
package kd.epm.eb.common.enums;

public enum RulePeriodClassifyEnum {
    IS_DETAIL_TO_MONTH, IS_DETAIL_TO_QUARTER, IS_DETAIL_TO_HALF_YEAR;

    public static RulePeriodClassifyEnum valueOfIndex(String periodclassifyIndex) {
        for (RulePeriodClassifyEnum e : values()) {
            if (e.getIndex().equals(periodclassifyIndex)) {
                return e;
            }
        }
        return null;
    }

    public String getName() {
        return name();
    }

    public static RulePeriodClassifyEnum valueOfName(String periodClassify) {
        for (RulePeriodClassifyEnum e : values()) {
            if (e.getName().equals(periodClassify)) {
                return e;
            }
        }
        return null;
    }

    public Object getIndex() {
        return String.valueOf(ordinal());
    }
}

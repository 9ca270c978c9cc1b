// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum RuleControlTypeEnum {
    CONTROL_QUARTER, CONTROL_YEAR, TOTAL_QUARTER, CONTROL_HALF_YEAR;

    public static RuleControlTypeEnum valueOfIndex(String controltypeIndex) {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getIndex() {
        return null;
    }

    public static RuleControlTypeEnum valueOfName(String controlType) {
        return null;
    }
}

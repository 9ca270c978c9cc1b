// Stand-in, not the real class: only what this project calls, with plain defaults; a constant's name is its own name
// (no texts here), its index its position from 0 as text (what a rule record keeps).
package kd.epm.eb.common.enums;

public enum RuleControlTypeEnum {
    CONTROL_QUARTER, CONTROL_YEAR, TOTAL_QUARTER, CONTROL_HALF_YEAR;

    public static RuleControlTypeEnum valueOfIndex(String controltypeIndex) {
        for (RuleControlTypeEnum e : values()) {
            if (e.getIndex().equals(controltypeIndex)) {
                return e;
            }
        }
        return null;
    }

    public String getName() {
        return name();
    }

    public Object getIndex() {
        return String.valueOf(ordinal());
    }

    public static RuleControlTypeEnum valueOfName(String controlType) {
        for (RuleControlTypeEnum e : values()) {
            if (e.getName().equals(controlType)) {
                return e;
            }
        }
        return null;
    }
}

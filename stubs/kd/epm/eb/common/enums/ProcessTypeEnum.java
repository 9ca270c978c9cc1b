// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum ProcessTypeEnum {
    REPORT, TASK, ANALYSIS, APPLY, RULE;

    public Integer getIndex() {
        return null;
    }

    public static ProcessTypeEnum getProcessTypeByNumber(Object rptProcessType) {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public static ProcessTypeEnum getProcessTypeByIndex(Object rptProcessType) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls; the kinds of report process with their stored index
// (task list "1", report scheme "2", as the processtype fields hold them, then analysis, apply, rule), whose number is
// the same text; lookups by index or number find them.
package kd.epm.eb.common.enums;

public enum ProcessTypeEnum {
    REPORT(2), TASK(1), ANALYSIS(3), APPLY(4), RULE(5);

    private final int index;

    ProcessTypeEnum(int index) {
        this.index = index;
    }

    public Integer getIndex() {
        return index;
    }

    public static ProcessTypeEnum getProcessTypeByNumber(Object rptProcessType) {
        return getProcessTypeByIndex(rptProcessType);
    }

    public String getNumber() {
        return String.valueOf(index);
    }

    public static ProcessTypeEnum getProcessTypeByIndex(Object rptProcessType) {
        for (ProcessTypeEnum type : values()) {
            if (type.getNumber().equals(String.valueOf(rptProcessType))) {
                return type;
            }
        }
        return null;
    }
}

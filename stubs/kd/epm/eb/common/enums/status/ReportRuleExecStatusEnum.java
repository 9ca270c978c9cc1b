// Stand-in, not the real class: only what this project calls, with plain defaults; the code of a status is its name.
package kd.epm.eb.common.enums.status;

public enum ReportRuleExecStatusEnum {
    EXEC_ING, EXEC_END, EXEC_CANCEL_END, EXEC_FAIL, PART_END, QUEUE, EXEC_CANCEL_ING;

    public String getCode() {
        return name();
    }
}

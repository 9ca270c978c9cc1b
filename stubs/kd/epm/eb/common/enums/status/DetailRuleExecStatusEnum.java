// Stand-in, not the real class: only what this project calls, with plain defaults; the code of a status is its name.
package kd.epm.eb.common.enums.status;

public enum DetailRuleExecStatusEnum {
    EXEC_END, EXEC_FAIL, EXEC_ING;

    public Object getCode() {
        return name();
    }
}

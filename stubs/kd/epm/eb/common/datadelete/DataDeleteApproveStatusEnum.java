// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.datadelete;

public enum DataDeleteApproveStatusEnum {
    SUBMIT, APPROVE, REJECT, RESUBMIT;

    public static Object getNameByNumber(String approveStatus) {
        return null;
    }

    public String getNumber() {
        return null;
    }
}

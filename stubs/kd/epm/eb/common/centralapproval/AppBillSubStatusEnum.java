// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

public enum AppBillSubStatusEnum {
    FULL_APPROVE, ALL_RETURN;

    public static Object NO_APPROVE;

    public String getNumber() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

public enum AppBillStatusEnum {
    CANCEL, AUDITING, AUDITED, SUBMITTED, AUDITFAIL, REAUDIT, STORAGE;

    public String getNumber() {
        return null;
    }
}

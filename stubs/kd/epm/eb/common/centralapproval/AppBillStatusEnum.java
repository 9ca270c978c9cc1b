// Stand-in, not the real class: an approval bill's status and the code its billstatus field holds.
package kd.epm.eb.common.centralapproval;

public enum AppBillStatusEnum {
    CANCEL("F"), AUDITING("D"), AUDITED("C"), SUBMITTED("B"), AUDITFAIL("E"), REAUDIT("G"), STORAGE("A");

    private final String number;

    AppBillStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; a type's number is its constant name,
// getBillTypeByNumber finds the type by it.
package kd.epm.eb.common.applybill;

public enum ApplyBillType {
    APPLY, APPLYAUDIT, COLLECY, APPLYSTATISTICS, SPLIT, AUDITSTATISTICS, REJECT, APPLYREJECT, COLLECTREJECT, SPLITDETAIL, COLLECYAUDIT, OLDAPPLY, OLDAPPLYAUDIT, COLLECTAUDITSTATISTICS, COLLECTSTATISTICS, COLLECYVIEW, COLLECTVIEWSTATISTICS;

    public static ApplyBillType getBillTypeByNumber(Object string) {
        for (ApplyBillType t : values()) {
            if (t.getNumber().equals(string)) {
                return t;
            }
        }
        return null;
    }

    public static boolean isApplyBill(String billType) {
        return false;
    }

    public String getName() {
        return null;
    }

    public String getNumber() {
        return name();
    }

    public Object getBillPlugin() {
        return null;
    }
}

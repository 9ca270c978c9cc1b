// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public enum EntityRowDataType {
    NEW_DETAIL, NEW_NOTDETAIL, EDIT_NOTDETAIL, EDIT_DETAIL;

    public static boolean isDetailData(String dataType) {
        return false;
    }

    public String getNumber() {
        return null;
    }
}

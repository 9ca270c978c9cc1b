// Stand-in, not the real class: only what this project calls; the number is the position from 0 as text (stand-in value),
// the detail types NEW_DETAIL and EDIT_DETAIL.
package kd.epm.eb.common.applybill;

public enum EntityRowDataType {
    NEW_DETAIL, NEW_NOTDETAIL, EDIT_NOTDETAIL, EDIT_DETAIL;

    public static boolean isDetailData(String dataType) {
        return NEW_DETAIL.getNumber().equals(dataType) || EDIT_DETAIL.getNumber().equals(dataType);
    }

    public String getNumber() {
        return String.valueOf(ordinal());
    }
}

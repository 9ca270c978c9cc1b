// Stand-in, not the real class: only what this project calls; the index is the position (stand-in value), the button key
// the one the report pages' show buttons use for the type; getDisplayName is a plain default.
package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum MemberDisplayTypeEnum {
    NAME("show_dimname"), NUMBER("show_dimnumber"), NAMEANDNUMBER("show_dimnamenumber"), SIMPLENAME("btn_showsimname"),
    SIMNAMENUMBER("btn_showsimnamenum"), LONGNUMBER("btn_showlongnumber"), LONGNAME("btn_showlongname"), LONGNAMENUMBER("btn_showlongnamenum");

    public int index;
    private final String btnKey;

    MemberDisplayTypeEnum(String btnKey) {
        this.index = ordinal();
        this.btnKey = btnKey;
    }

    public static MemberDisplayTypeEnum getMemberDisplayTypeByIndex(Integer showType) {
        for (MemberDisplayTypeEnum type : values()) {
            if (showType != null && type.index == showType) {
                return type;
            }
        }
        return null;
    }

    public String getBtnKey() {
        return btnKey;
    }

    public int getIndex() {
        return index;
    }

    public ResManager getDisplayName() {
        return null;
    }
}

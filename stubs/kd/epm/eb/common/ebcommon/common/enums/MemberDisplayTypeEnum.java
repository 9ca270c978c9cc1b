// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum MemberDisplayTypeEnum {
    NAME, NUMBER, NAMEANDNUMBER, SIMPLENAME, SIMNAMENUMBER, LONGNUMBER, LONGNAME, LONGNAMENUMBER;

    public int index;

    public static MemberDisplayTypeEnum getMemberDisplayTypeByIndex(Integer showType) {
        return null;
    }

    public String getBtnKey() {
        return null;
    }

    public int getIndex() {
        return 0;
    }

    public ResManager getDisplayName() {
        return null;
    }
}

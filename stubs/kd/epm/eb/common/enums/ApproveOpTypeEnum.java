// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

import java.util.List;

public enum ApproveOpTypeEnum {
    SUBMIT, WAIT, SAVE, INCOMPLETE, COMPLETE;

    public static Object APPROVE;

    public static Object REJECT;

    public String getName() {
        return null;
    }

    public static List<ApproveOpTypeEnum> getApproveTypesByOpType(String opType) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum LocalRecordTypeEnum {
    SUBMIT_DESC, APPROVE_DESC, REJECT, APPROVE;

    public String getIndex() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.adminmode;

public enum PurposeTypeEnum {
    OPERATION;

    public Object getValue() {
        return null;
    }

    public kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge getDesc() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; getValue gives the purpose code ("1", as AnnouncementPlugin saves a scheme).
package kd.epm.eb.common.enums.adminmode;

public enum PurposeTypeEnum {
    OPERATION("1");

    private final String code;

    PurposeTypeEnum(String code) {
        this.code = code;
    }

    public Object getValue() {
        return code;
    }

    public kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge getDesc() {
        return null;
    }
}

// Stand-in, not the real class: a reject log's status, its code (stored in rejectstatus) and the text a row's status column shows.
package kd.epm.eb.business.rejectbill.constant;

public enum RejectStatusEnum {
    handled("2", "已处理"), reject("1", "已驳回");

    private final String code;
    private final String desc;

    RejectStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}

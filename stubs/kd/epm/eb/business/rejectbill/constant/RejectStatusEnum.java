// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rejectbill.constant;

public enum RejectStatusEnum {
    handled;

    public static Object reject;

    public Object getCode() {
        return null;
    }

    public String getDesc() {
        return null;
    }
}

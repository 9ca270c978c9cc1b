// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rejectbill.constant;

public enum RejectStatusEnum {
    handled, reject;

    public String getCode() {
        return null;
    }

    public String getDesc() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common.enums;

public enum ApplicationTypeEnum {
    BGM("bgm"), BGMD("bgmd"), EB("eb");

    private final String appnum;

    ApplicationTypeEnum(String appnum) {
        this.appnum = appnum;
    }

    public String getAppnum() {
        return appnum;
    }

}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common.enums;

public enum ApplicationTypeEnum {
    BGM, BGMD;

    public static Object BGM;
}

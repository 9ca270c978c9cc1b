// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.member.f7;

public enum F7Constant {
    VAR_TYPE_ID, MULTI_VAR_ID, SINGLE_VAR_ID;

    public static Object F7_VIEW_SHOW;
}

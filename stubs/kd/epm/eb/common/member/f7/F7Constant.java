// Stand-in, not the real class: the variable nodes' ids of the member F7 tree (any distinct ids that are not member ids).
package kd.epm.eb.common.member.f7;

public class F7Constant {

    public static final Long VAR_TYPE_ID = -1L;

    public static final Long MULTI_VAR_ID = -2L;

    public static final Long SINGLE_VAR_ID = -3L;

    public static Object F7_VIEW_SHOW;
}

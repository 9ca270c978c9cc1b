// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public class TriggerEventEnum {

    public static Object PREPARING_CHECK;

    public static Object BUDGET_TABLE_SUBMIT;

    public static Object APPLY_CHECK;
}

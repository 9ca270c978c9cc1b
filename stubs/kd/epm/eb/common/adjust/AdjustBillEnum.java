// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.adjust;

public class AdjustBillEnum {

    public static Object OVERALL;

    public static Object EXPENSE;
}

// Stand-in, not the real class: only what this project calls, with plain defaults; the bill kinds by their names.
package kd.epm.eb.common.adjust;

public class AdjustBillEnum {

    public static Object OVERALL = "OVERALL";

    public static Object EXPENSE = "EXPENSE";
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class ApplyBillStatusEnum {

    public static Object getStatusByNumber(Object string) {
        return null;
    }
}

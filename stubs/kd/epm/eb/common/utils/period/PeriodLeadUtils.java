// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.period;

public class PeriodLeadUtils {

    public static String get(Object number, Object lead) {
        return null;
    }

    public static Object parse(Object lead) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.period;

public class BgPeriodHelper {

    public static Object compareTo(String k, String currPeriod) {
        return null;
    }

    public static Object comparePeriod(Object startNumber, Object string) {
        return null;
    }
}

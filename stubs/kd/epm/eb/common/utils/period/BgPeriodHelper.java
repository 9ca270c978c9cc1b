// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.period;

public class BgPeriodHelper {

    public static int compareTo(String k, String currPeriod) {
        return 0;
    }

    public static int comparePeriod(Object startNumber, Object string) {
        return 0;
    }
}

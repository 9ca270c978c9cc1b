// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public enum MetricUseEnum {
    Prepare;

    public static boolean metricIsRate(String use) {
        return false;
    }

    public static MetricUseEnum getMetricUseByIndex(String index) {
        return null;
    }

    public Object getCalcRule() {
        return null;
    }

    public Object getIndex() {
        return null;
    }

    public static class Prepare {
    }

    public static class YearOnYearDiff {

        public static Object getIndex() {
            return null;
        }
    }
}

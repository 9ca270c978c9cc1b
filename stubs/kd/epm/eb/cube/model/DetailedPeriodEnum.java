// Stand-in, not the real class: only what this project calls. The periods a model can be detailed to, each keyed by the
// model's flag field (isdetailtomonth, isdetailtoqrt, isdetailtohalfyear); their pull-down values are keyed by the flag
// fields of the periods they also include (mincludeqrt, mincludeyear, qrtincludeyear; "+" joins two; "no" none).
package kd.epm.eb.cube.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetailedPeriodEnum {

    private static final DetailedPeriodEnum MONTH = new DetailedPeriodEnum(Month.getKey().toString(), "Month",
            Arrays.asList(PulldownValue.No, PulldownValue.PSeason, PulldownValue.PHalfYear, PulldownValue.PHalfYearAndSeason));
    private static final DetailedPeriodEnum QUARTER = new DetailedPeriodEnum("isdetailtoqrt", "Quarter",
            Arrays.asList(PulldownValue.No, PulldownValue.SHalfYearValue));
    private static final DetailedPeriodEnum HALF_YEAR = new DetailedPeriodEnum("isdetailtohalfyear", "Half year", null);

    private final String key;
    private final String name;
    private final List<PulldownValue> pulldownValues;

    private DetailedPeriodEnum(String key, String name, List<PulldownValue> pulldownValues) {
        this.key = key;
        this.name = name;
        this.pulldownValues = pulldownValues;
    }

    /** The flag fields of the periods that this period may include (a new list). */
    public static List<String> getSubEnumLegalKeys(Object periodKey) {
        List<String> keys = new ArrayList<>();
        DetailedPeriodEnum period = getEnumByKey(String.valueOf(periodKey));
        if (period != null && period.pulldownValues != null) {
            period.pulldownValues.stream().map(PulldownValue::getKey).filter(k -> !k.contains("+") && !PulldownValue.No.getKey().equals(k)).forEach(keys::add);
        }
        return keys;
    }

    public static DetailedPeriodEnum[] values() {
        return new DetailedPeriodEnum[]{MONTH, QUARTER, HALF_YEAR};
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<DetailedPeriodEnum.PulldownValue> getPulldownValues() {
        return pulldownValues;
    }

    public static DetailedPeriodEnum getEnumByKey(String value) {
        return Arrays.stream(values()).filter(p -> p.key.equals(value)).findFirst().orElse(null);
    }

    public enum PulldownValue {
        No("no", "None"), PSeason("mincludeqrt", "Quarter"), PHalfYear("mincludeyear", "Half year"),
        PHalfYearAndSeason("mincludeqrt+mincludeyear", "Quarter and half year"), SHalfYearValue("qrtincludeyear", "Half year");

        private final String key;
        private final String name;

        PulldownValue(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public static class PHalfYearAndSeason {
        }

        public static class No {
        }

        public static class SHalfYear {

            public static Object getKey() {
                return SHalfYearValue.getKey();
            }
        }
    }

    public static class Month {

        public static Object getKey() {
            return "isdetailtomonth";
        }
    }
}

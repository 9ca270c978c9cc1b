// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.cube.model;

import java.util.List;

public class DetailedPeriodEnum {

    public static List<String> getSubEnumLegalKeys(Object object) {
        return null;
    }

    public static DetailedPeriodEnum[] values() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public String getName() {
        return null;
    }

    public List<DetailedPeriodEnum.PulldownValue> getPulldownValues() {
        return null;
    }

    public static DetailedPeriodEnum getEnumByKey(String value) {
        return null;
    }

    public enum PulldownValue {
        No, PHalfYearAndSeason;

        public String getKey() {
            return null;
        }

        public String getName() {
            return null;
        }

        public static class PHalfYearAndSeason {
        }

        public static class No {
        }

        public static class SHalfYear {

            public static Object getKey() {
                return null;
            }
        }
    }

    public static class Month {

        public static Object getKey() {
            return null;
        }
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public class PreMetricEnum {

    public static class Money {

        public static String getNumber() {
            return null;
        }

        public static Object name() {
            return null;
        }
    }

    public static class Amount {

        public static String getNumber() {
            return null;
        }
    }
}

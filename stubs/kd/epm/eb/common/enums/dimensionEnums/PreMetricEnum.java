// Stand-in, not the real class: only what this project calls; the preset metrics' numbers (Money, Amount), as the plug-ins name them.
package kd.epm.eb.common.enums.dimensionEnums;

public class PreMetricEnum {

    public static class Money {

        public static String getNumber() {
            return "Money";
        }

        public static Object name() {
            return "Money";
        }
    }

    public static class Amount {

        public static String getNumber() {
            return "Amount";
        }
    }
}

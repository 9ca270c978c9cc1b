// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common.enums;

public enum RangeEnum {
    VALUE_10;

    public int getValue() {
        return 0;
    }

    public String getName() {
        return null;
    }

    public static RangeEnum getRangeByVal(Object object) {
        return null;
    }

    public static class VALUE_50 {

        public static Object getValue() {
            return null;
        }
    }

    public static class VALUE_10 {
    }

    public static class VALUE_40 {

        public static Object getValue() {
            return null;
        }
    }
}

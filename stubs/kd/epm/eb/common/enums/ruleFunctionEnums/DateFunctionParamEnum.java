// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.ruleFunctionEnums;

public class DateFunctionParamEnum {

    public static <T> T values() {
        return null;
    }

    public Object getKey() {
        return null;
    }

    public Object getMemberKey() {
        return null;
    }

    public static class CurrMember {

        public static Object getKey() {
            return null;
        }

        public static Object getMemberKey() {
            return null;
        }
    }

    public static class Date {

        public static Object getMemberKey() {
            return null;
        }

        public static Object getKey() {
            return null;
        }
    }

    public static class BudgetPeriod {

        public static Object getMemberKey() {
            return null;
        }

        public static Object getKey() {
            return null;
        }
    }
}

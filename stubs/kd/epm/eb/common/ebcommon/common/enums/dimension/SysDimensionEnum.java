// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common.enums.dimension;

public class SysDimensionEnum {

    public static Object getEnumByNumber(String number) {
        return null;
    }

    public static Object getMemberTreemodelByNumber(String number) {
        return null;
    }

    public static class Entity {

        public static String getNumber() {
            return null;
        }
    }

    public static class Process {

        public static String getNumber() {
            return null;
        }
    }

    public static class Scenario {

        public static String getNumber() {
            return null;
        }
    }

    public static class InternalCompany {

        public static String getNumber() {
            return null;
        }
    }

    public static class Account {

        public static String getNumber() {
            return null;
        }
    }

    public static class Currency {

        public static String getNumber() {
            return null;
        }

        public String getName() {
            return null;
        }

        public Object getId() {
            return null;
        }
    }

    public static class Period {

        public static String getNumber() {
            return null;
        }

        public Object getMemberTreemodel() {
            return null;
        }

        public String getName() {
            return null;
        }

        public long getId() {
            return 0L;
        }
    }

    public static class Year {

        public static String getNumber() {
            return null;
        }

        public Object getId() {
            return null;
        }
    }

    public static class DataType {

        public static String getNumber() {
            return null;
        }
    }

    public static class Version {

        public static String getNumber() {
            return null;
        }

        public Object getMembers() {
            return null;
        }

        public String getName() {
            return null;
        }

        public Object getId() {
            return null;
        }
    }

    public static class Metric {

        public static String getNumber() {
            return null;
        }
    }
}

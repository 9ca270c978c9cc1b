// Stand-in, not the real class: only what this project calls, with plain defaults (a dimension's getNumber: its number, the class's name).
package kd.epm.eb.common.ebcommon.common.enums.dimension;

/**
 * Each nested class's static getNumber gives that class's own name as the dimension number;
 * getEnumByNumber, getMemberTreemodelByNumber and every instance getter give null, except Period's
 * getId, which gives zero.
 */
public class SysDimensionEnum {

    public static Object getEnumByNumber(String number) {
        return null;
    }

    public static Object getMemberTreemodelByNumber(String number) {
        return null;
    }

    public static class Entity {

        public static String getNumber() {
            return "Entity";
        }
    }

    public static class Process {

        public static String getNumber() {
            return "Process";
        }
    }

    public static class Scenario {

        public static String getNumber() {
            return "Scenario";
        }
    }

    public static class InternalCompany {

        public static String getNumber() {
            return "InternalCompany";
        }
    }

    public static class Account {

        public static String getNumber() {
            return "Account";
        }
    }

    public static class Currency {

        public static String getNumber() {
            return "Currency";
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
            return "Period";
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
            return "Year";
        }

        public Object getId() {
            return null;
        }
    }

    public static class DataType {

        public static String getNumber() {
            return "DataType";
        }
    }

    public static class Version {

        public static String getNumber() {
            return "Version";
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
            return "Metric";
        }
    }
}

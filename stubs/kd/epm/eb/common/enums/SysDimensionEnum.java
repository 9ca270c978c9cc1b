// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum SysDimensionEnum {
    Entity, Account, BudgetPeriod, DataType, Version, AuditTrail, ChangeType, Currency, Metric, InternalCompany, Year, Project;

    public static kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum.Period Period;

    public static Object Version;

    public static Object Currency;

    public static Object DataType;

    public static SysDimensionEnum getEnumByNumberIgnoreCase(String key) {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getChineseName() {
        return null;
    }

    public static SysDimensionEnum getEnumByTreeNumber(String memberKey) {
        return null;
    }

    public static String getNumberByLowerCaseNumber(String propertyKey) {
        return null;
    }

    public static Object getEnumByMemberTreeTable(String tableName) {
        return null;
    }

    public static SysDimensionEnum getEnumByNumber(Object number) {
        return null;
    }

    public <T> T getMemberTreemodel() {
        return null;
    }

    public static SysDimensionEnum getEnumByMemberTreemodel(String baseDataKey) {
        return null;
    }

    public static boolean dimHasView(Object number) {
        return false;
    }

    public static String getMemberTreemodelByNumber(Object number) {
        return null;
    }

    public static boolean include(Object number, boolean flag) {
        return false;
    }

    public String getMemberTreetable() {
        return null;
    }

    public int getDseq() {
        return 0;
    }

    public static String getMemberTreemodelByNumberIgnoreCase(String dimNum) {
        return null;
    }

    public static Object getEnumByNumberNew(Object dimNumber) {
        return null;
    }

    public Object getShortNumber() {
        return null;
    }

    public Object getBcmMembermodel() {
        return null;
    }

    public static class Entity {
    }

    public static class Account {
    }

    public static class DataType {
    }

    public static class Version {
    }

    public static class InternalCompany {
    }

    public static class AuditTrail {
    }

    public static class BudgetPeriod {
    }

    public static class Scenario {

        public static String getNumber() {
            return null;
        }
    }

    public static class Process {

        public static String getNumber() {
            return null;
        }
    }

    public static class Year {
    }

    public static class Project {
    }
}

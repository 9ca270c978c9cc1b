// Stand-in, not the real class: only what this project calls, with plain defaults (getEnumByNumber looks the constant up by number).
package kd.epm.eb.common.enums;

public enum SysDimensionEnum {
    Entity, Account, Period, BudgetPeriod, DataType, Version, AuditTrail, ChangeType, Currency, Metric, InternalCompany, Year, Project, Scenario, Process;


    public static SysDimensionEnum getEnumByNumberIgnoreCase(String key) {
        return null;
    }

    public String getNumber() {
        return name();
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

    public static String getEnumByMemberTreeTable(String tableName) {
        return null;
    }

    public static SysDimensionEnum getEnumByNumber(Object number) {
        for (SysDimensionEnum e : values()) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        return null;
    }

    public String getMemberTreemodel() {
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
}

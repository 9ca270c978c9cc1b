// Stand-in, not the real class: only what this project calls, with plain defaults (getEnumByNumber looks the constant up by number;
// getMemberTreemodel gives the member tree entity of the dimension, the user-defined tree for those without their own).
package kd.epm.eb.common.enums;

public enum SysDimensionEnum {
    Entity("epm_entitymembertree"), Account("epm_accountmembertree"), Period("epm_periodmembertree"),
    BudgetPeriod("epm_bperiodmembertree"), DataType("epm_datatypemembertree"), Version("epm_versionmembertree"),
    AuditTrail("epm_audittrialmembertree"), ChangeType("epm_changetypemembertree"), Currency("epm_currencymembertree"),
    Metric("epm_metricmembertree"), InternalCompany("epm_icmembertree"), Year("epm_yearmembertree"),
    Project("epm_userdefinedmembertree"), Scenario("epm_userdefinedmembertree"), Process("epm_userdefinedmembertree");

    private final String memberTreemodel;

    SysDimensionEnum(String memberTreemodel) {
        this.memberTreemodel = memberTreemodel;
    }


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
        return memberTreemodel;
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

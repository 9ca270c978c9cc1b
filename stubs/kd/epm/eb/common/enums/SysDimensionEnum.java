// Stand-in, not the real class: only what this project calls, with plain defaults (getEnumByNumber looks the constant up by number, ...IgnoreCase its case ignored;
// getMemberTreemodel (getMemberTreemodelByNumber: of a number, ...IgnoreCase: its case ignored) gives the member tree entity of the dimension, the user-defined tree for
// those without their own;
// getChineseName: the name the project's DataModelTransEnum gives the same dimension; include: the number is a constant's,
// those on the user-defined tree only when includeUserDefined is set).
package kd.epm.eb.common.enums;

public enum SysDimensionEnum {
    Entity("epm_entitymembertree", "组织"), Account("epm_accountmembertree", "科目"), Period("epm_periodmembertree", "期间"),
    BudgetPeriod("epm_bperiodmembertree", "预算期间"), DataType("epm_datatypemembertree", "数据类型"), Version("epm_versionmembertree", "版本"),
    AuditTrail("epm_audittrialmembertree", "审计线索"), ChangeType("epm_changetypemembertree", "变动类型"), Currency("epm_currencymembertree", "币种"),
    Metric("epm_metricmembertree", "度量"), InternalCompany("epm_icmembertree", "往来组织"), Year("epm_yearmembertree", "财年"),
    Project("epm_userdefinedmembertree", null), Scenario("epm_userdefinedmembertree", null), Process("epm_userdefinedmembertree", null);

    private final String memberTreemodel;
    private final String chineseName;

    SysDimensionEnum(String memberTreemodel, String chineseName) {
        this.memberTreemodel = memberTreemodel;
        this.chineseName = chineseName;
    }


    public static SysDimensionEnum getEnumByNumberIgnoreCase(String key) {
        for (SysDimensionEnum e : values()) {
            if (e.getNumber().equalsIgnoreCase(key)) {
                return e;
            }
        }
        return null;
    }

    public String getNumber() {
        return name();
    }

    public String getChineseName() {
        return chineseName;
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

    public static String getMemberTreemodelByNumber(Object number) { // a dimension not among the constants: a user-defined one
        SysDimensionEnum e = getEnumByNumber(number);
        return e != null ? e.memberTreemodel : number == null ? null : "epm_userdefinedmembertree";
    }

    public static boolean include(Object number, boolean includeUserDefined) {
        SysDimensionEnum e = getEnumByNumber(number);
        return e != null && (includeUserDefined || !"epm_userdefinedmembertree".equals(e.memberTreemodel));
    }

    public String getMemberTreetable() { // the table runner-db.sql names for the member tree entity
        return kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.tables().get(memberTreemodel);
    }

    public int getDseq() {
        return 0;
    }

    public static String getMemberTreemodelByNumberIgnoreCase(String dimNum) {
        for (SysDimensionEnum e : values()) {
            if (e.getNumber().equalsIgnoreCase(dimNum)) {
                return e.memberTreemodel;
            }
        }
        return getMemberTreemodelByNumber(dimNum);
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

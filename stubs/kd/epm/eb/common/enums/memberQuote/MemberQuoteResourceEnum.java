// Stand-in, not the real class: only what this project calls; a constant's type is its position (stand-in value), getEnumByIndex
// the constant of a type, its name its own name; the nested classes' types are plain defaults.
package kd.epm.eb.common.enums.memberQuote;

public enum MemberQuoteResourceEnum {
    APPROVE_TYPE, RPTTEMPLATE, RULE_BATCH, DimGroup, ANALYREPORT, RuleCase, BizRule, BizRuleList, Examine, ExamineGroup, DataLock, RollBudget, OffsetRule, Integration_Mapping, VarDimension, RollInit, Scheme, TaskList, MobReportConfig, ApplyBill, BusinessModel, DimView, ViewMember, CustomProperty;

    public static MemberQuoteResourceEnum.ApplyTemplate Template;

    public static MemberQuoteResourceEnum getEnumByIndex(Object intValue) {
        for (MemberQuoteResourceEnum type : values()) {
            if (type.getType().equals(intValue)) {
                return type;
            }
        }
        return null;
    }

    public Object getType() {
        return ordinal();
    }

    public String getName() {
        return name();
    }

    public static class Scheme {
    }

    public static class Task {

        public static Object getType() {
            return null;
        }
    }

    public static class MobReportConfig {
    }

    public static class DecomposeScheme {

        public static Object getType() {
            return null;
        }
    }

    public static class TargetScheme {

        public static Object getType() {
            return null;
        }
    }

    public static class CentralRelRange {

        public static Object getType() {
            return null;
        }
    }

    public static class VersionCopy {

        public static Object getType() {
            return null;
        }
    }

    public static class Template {
    }

    public static class ApplyTemplate {

        public static Object getType() {
            return null;
        }
    }
}

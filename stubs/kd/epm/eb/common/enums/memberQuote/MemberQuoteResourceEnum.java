// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.memberQuote;

public enum MemberQuoteResourceEnum {
    APPROVE_TYPE, RPTTEMPLATE, RULE_BATCH, DimGroup, ANALYREPORT, RuleCase, BizRule, BizRuleList, Examine, ExamineGroup, DataLock, RollBudget, OffsetRule, Integration_Mapping, VarDimension, RollInit, Scheme, TaskList, MobReportConfig, ApplyBill, BusinessModel, DimView, ViewMember, CustomProperty;

    public static MemberQuoteResourceEnum.ApplyTemplate Template;

    public static MemberQuoteResourceEnum getEnumByIndex(Object intValue) {
        return null;
    }

    public Object getType() {
        return null;
    }

    public String getName() {
        return null;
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

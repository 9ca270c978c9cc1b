// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.memberQuote;

public enum MemberQuoteResourceEnum {
    APPROVE_TYPE, RPTTEMPLATE, RULE_BATCH, DimGroup, ANALYREPORT, RuleCase, BizRule, BizRuleList, Examine, ExamineGroup;

    public static Object DataLock;

    public static Object RollBudget;

    public static Object RollInit;

    public static Object Scheme;

    public static Object TaskList;

    public static Object MobReportConfig;

    public static Object OffsetRule;

    public static Object Integration_Mapping;

    public static Object ApplyBill;

    public static Object BusinessModel;

    public static Object DimView;

    public static Object ViewMember;

    public static MemberQuoteResourceEnum.ApplyTemplate Template;

    public static Object VarDimension;

    public static Object CustomProperty;

    public static Object getEnumByIndex(Object intValue) {
        return null;
    }

    public Object getType() {
        return null;
    }

    public String getName() {
        return null;
    }

    public static class DataLock {
    }

    public static class RollBudget {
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

    public static class OffsetRule {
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

    public static class Integration_Mapping {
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

    public static class VarDimension {
    }

    public static class ApplyTemplate {

        public static Object getType() {
            return null;
        }
    }
}

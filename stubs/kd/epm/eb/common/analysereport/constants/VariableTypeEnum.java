// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public enum VariableTypeEnum {
    RptSection, Function, Combination, Parameter, Condition;

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public static VariableTypeEnum getVariableTypeByNumber(String typeNumber) {
        return null;
    }

    public Object getShowPage() {
        return null;
    }

    public String getMetadata() {
        return null;
    }

    public kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum getRefQuoteResource() {
        return null;
    }

    public Object getRefMemberType() {
        return null;
    }

    public static class Parameter {
    }

    public static class Combination {
    }

    public static class RptSection {
    }

    public static class Function {
    }
}

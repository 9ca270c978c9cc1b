// Stand-in, not the real class: only what this project calls, with plain defaults; getMetadata gives each type's entity.
package kd.epm.eb.common.analysereport.constants;

public enum VariableTypeEnum {
    RptSection("eb_rptsection"), Function("eb_rptfunction"), Combination("eb_dimcombinationentity"),
    Parameter("eb_dimensionparameter"), Condition("eb_judgecondition");

    private final String metadata;

    VariableTypeEnum(String metadata) {
        this.metadata = metadata;
    }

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

    /** The type's entity (form) key. */
    public String getMetadata() {
        return metadata;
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

// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import kd.epm.eb.common.pojo.MemberPojo;

public class RuleBatchCellPojo {
    private String uniqueKeyString;

    private String rowIdString;
    private String typeString;
    private String dimensionNumberString;
    private String formulaPojoUuidString;
    private MemberPojo memberPojo;

    public String getRowIdString() {
        return rowIdString;
    }

    public String getTypeString() {
        return typeString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public String getFormulaPojoUuidString() {
        return formulaPojoUuidString;
    }

    public MemberPojo getMemberPojo() {
        return memberPojo;
    }

    public RuleBatchCellPojo setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
        return this;
    }

    public RuleBatchCellPojo setFormulaPojoUuidString(String formulaPojoUuidString) {
        this.formulaPojoUuidString = formulaPojoUuidString;
        return this;
    }

    public RuleBatchCellPojo setMemberPojo(MemberPojo memberPojo) {
        this.memberPojo = memberPojo;
        return this;
    }

    public RuleBatchCellPojo setRowIdString(String rowIdString) {
        this.rowIdString = rowIdString;
        return this;
    }

    public RuleBatchCellPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public String getUniqueKeyString() {
        return uniqueKeyString;
    }

    public RuleBatchCellPojo setUniqueKeyString(String uniqueKeyString) {
        this.uniqueKeyString = uniqueKeyString;
        return this;
    }
}

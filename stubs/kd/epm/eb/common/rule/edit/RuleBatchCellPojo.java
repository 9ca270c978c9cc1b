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

    public RuleBatchCellPojo setDimensionNumberString(String p0) {
        this.dimensionNumberString = p0;
        return this;
    }

    public RuleBatchCellPojo setFormulaPojoUuidString(String p0) {
        this.formulaPojoUuidString = p0;
        return this;
    }

    public RuleBatchCellPojo setMemberPojo(MemberPojo p0) {
        this.memberPojo = p0;
        return this;
    }

    public RuleBatchCellPojo setRowIdString(String p0) {
        this.rowIdString = p0;
        return this;
    }

    public RuleBatchCellPojo setTypeString(String p0) {
        this.typeString = p0;
        return this;
    }

    public String getUniqueKeyString() {
        return uniqueKeyString;
    }

    public RuleBatchCellPojo setUniqueKeyString(String p0) {
        this.uniqueKeyString = p0;
        return this;
    }
}

// Stand-in, not the real class: only what this project calls; a plain holder of what is set.
package kd.epm.eb.common.f7;

import java.util.ArrayList;
import java.util.List;

/**
 * Setters keep their values: the dimension is parsed to Long, so non-numeric text throws
 * NumberFormatException, and its number is kept as text. setDimShortNumber returns this.
 */
public class FormulaCondition {
    private Long dimension;
    private String dimensionNumber;
    private String dimShortNumber;
    private List<MemberCondition> memberList;

    public FormulaCondition() {
    }

    public void setDimension(Object targetValue) {
        dimension = targetValue == null ? null : Long.valueOf(targetValue.toString());
    }

    public Long getDimension() {
        return dimension;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public List<MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List memberConditionList) {
        memberList = memberConditionList;
    }

    public void setDimensionNumber(Object number) {
        dimensionNumber = number == null ? null : number.toString();
    }

    public Object setMemberList(ArrayList memberConditionList) {
        memberList = memberConditionList;
        return null;
    }

    public FormulaCondition setDimShortNumber(String shortNumber) {
        dimShortNumber = shortNumber;
        return this;
    }
}

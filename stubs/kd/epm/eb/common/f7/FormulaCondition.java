// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.f7;

import java.util.ArrayList;
import java.util.List;

public class FormulaCondition {

    public FormulaCondition() {
    }

    public void setDimension(Object targetValue) {
    }

    public Long getDimension() {
        return null;
    }

    public String getDimensionNumber() {
        return null;
    }

    public List<MemberCondition> getMemberList() {
        return null;
    }

    public void setMemberList(List list) {
    }

    public void setDimensionNumber(Object number) {
    }

    public Object setMemberList(ArrayList arrayList) {
        return null;
    }

    public FormulaCondition setDimShortNumber(String p0) {
        return this;
    }
}

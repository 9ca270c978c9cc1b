// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo.examine;

import java.util.List;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class ExamineRangePojo {

    public ExamineRangePojo() {
    }

    public void setNameString(Object chineseName) {
    }

    public void setNumberString(Object number) {
    }

    public String getNameString() {
        return null;
    }

    public String getNumberString() {
        return null;
    }

    public List<MemberCondition> getExamineRangeMemberConditionList() {
        return null;
    }

    public void setIdString(Object object) {
    }

    public void setExamineRangeMemberConditionList(Object object) {
    }
}

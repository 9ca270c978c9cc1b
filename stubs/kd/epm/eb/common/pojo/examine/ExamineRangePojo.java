// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo.examine;

import java.util.List;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class ExamineRangePojo {

    public ExamineRangePojo() {
    }

    public ExamineRangePojo setNameString(Object chineseName) {
        return this;
    }

    public ExamineRangePojo setNumberString(Object number) {
        return this;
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

    public ExamineRangePojo setIdString(Object object) {
        return this;
    }

    public ExamineRangePojo setExamineRangeMemberConditionList(Object object) {
        return this;
    }
}

// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo.examine;

import java.util.List;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class ExamineRangePojo {

    private String nameString;
    private String numberString;
    private List<MemberCondition> examineRangeMemberConditionList;
    private String idString;

    public ExamineRangePojo() {
    }

    public ExamineRangePojo setNameString(String chineseName) {
        this.nameString = chineseName;
        return this;
    }

    public ExamineRangePojo setNumberString(String number) {
        this.numberString = number;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    public String getNumberString() {
        return numberString;
    }

    public List<MemberCondition> getExamineRangeMemberConditionList() {
        return examineRangeMemberConditionList;
    }

    public ExamineRangePojo setIdString(String object) {
        this.idString = object;
        return this;
    }

    public ExamineRangePojo setExamineRangeMemberConditionList(List<MemberCondition> object) {
        this.examineRangeMemberConditionList = object;
        return this;
    }
    public String getIdString() {
        return idString;
    }

}

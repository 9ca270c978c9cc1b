// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo.examine;

import java.util.List;

public class ExamineModelPojo {

    private java.util.Set<kd.epm.eb.common.examine.domain.ExamineGroup> examineGroupExamineRangePojoList;
    private String showType;
    private String remarkColor;
    private List<ExamineRangePojo> examineDimensionExamineRangePojoList;

    public ExamineModelPojo() {
    }

    public java.util.Set<kd.epm.eb.common.examine.domain.ExamineGroup> getExamineGroupExamineRangePojoList() {
        return examineGroupExamineRangePojoList;
    }

    public ExamineModelPojo setShowType(String showType) {
        this.showType = showType;
        return this;
    }

    public ExamineModelPojo setRemarkColor(String remarkColor) {
        this.remarkColor = remarkColor;
        return this;
    }

    public ExamineModelPojo setExamineDimensionExamineRangePojoList(List<ExamineRangePojo> examineDimensionExamineRangePojoList) {
        this.examineDimensionExamineRangePojoList = (List<ExamineRangePojo>) (Object) examineDimensionExamineRangePojoList;
        return this;
    }

    public String getShowType() {
        return showType;
    }

    public List<ExamineRangePojo> getExamineDimensionExamineRangePojoList() {
        return examineDimensionExamineRangePojoList;
    }

    public ExamineModelPojo setExamineGroupExamineRangePojoList(java.util.Set<kd.epm.eb.common.examine.domain.ExamineGroup> examineGroupExamineRangePojoList) {
        this.examineGroupExamineRangePojoList = examineGroupExamineRangePojoList;
        return this;
    }
    public String getRemarkColor() {
        return remarkColor;
    }

}

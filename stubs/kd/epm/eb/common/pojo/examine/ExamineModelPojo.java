// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo.examine;

import java.util.List;

public class ExamineModelPojo {

    public ExamineModelPojo() {
    }

    public <T> T getExamineGroupExamineRangePojoList() {
        return null;
    }

    public ExamineModelPojo setShowType(String showType) {
        return this;
    }

    public ExamineModelPojo setRemarkColor(String string) {
        return this;
    }

    public ExamineModelPojo setExamineDimensionExamineRangePojoList(List examineDimensionExamineRangePojoList) {
        return this;
    }

    public Object getShowType() {
        return null;
    }

    public List<ExamineRangePojo> getExamineDimensionExamineRangePojoList() {
        return null;
    }

    public ExamineModelPojo setExamineGroupExamineRangePojoList(Object object) {
        return this;
    }
}

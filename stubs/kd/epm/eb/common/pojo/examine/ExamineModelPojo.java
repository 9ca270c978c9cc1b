// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo.examine;

import java.util.List;

public class ExamineModelPojo {

    public ExamineModelPojo() {
    }

    public <T> T getExamineGroupExamineRangePojoList() {
        return null;
    }

    public void setShowType(String showType) {
    }

    public void setRemarkColor(String string) {
    }

    public void setExamineDimensionExamineRangePojoList(List examineDimensionExamineRangePojoList) {
    }

    public Object getShowType() {
        return null;
    }

    public List<ExamineRangePojo> getExamineDimensionExamineRangePojoList() {
        return null;
    }

    public void setExamineGroupExamineRangePojoList(Object object) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.domain.report;

public class ExamineCheckReportV2 {

    public Integer getResult() {
        return null;
    }

    public java.util.List<com.alibaba.fastjson.JSONObject> getShowPanel() {
        return null;
    }

    public Object getDimRange() {
        return null;
    }

    public Object getLeftValue() {
        return null;
    }

    public Object getRightValue() {
        return null;
    }

    public Object getSymbol() {
        return null;
    }

    public Object getDifference() {
        return null;
    }

    public Object getTemplateName() {
        return null;
    }

    public Object getExamineName() {
        return null;
    }

    public Object getExamineNumber() {
        return null;
    }

    public Object getExamineExplain() {
        return null;
    }

    public Object getAnnotationRemark() {
        return null;
    }

    public Object getAnnotationTime() {
        return null;
    }

    public String getModelId() {
        return null;
    }

    public String getId() {
        return null;
    }
}

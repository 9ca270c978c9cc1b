// Stand-in, not the real class: only what this project calls, with plain defaults; id, result, model, check, template,
// member range and annotation are kept (ExamineCheckDataServiceImpl fills them from a result report record).
package kd.epm.eb.common.examine.domain.report;

public class ExamineCheckReportV2 {
    private Integer result;
    private Object dimRange;
    private Object templateName;
    private Object examineName;
    private Object examineNumber;
    private Object annotationRemark;
    private Object annotationTime;
    private String modelId;
    private String id;

    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public java.util.List<com.alibaba.fastjson.JSONObject> getShowPanel() {
        return null;
    }

    public Object getDimRange() {
        return dimRange;
    }

    public void setDimRange(Object dimRange) {
        this.dimRange = dimRange;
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
        return templateName;
    }

    public void setTemplateName(Object templateName) {
        this.templateName = templateName;
    }

    public Object getExamineName() {
        return examineName;
    }

    public void setExamineName(Object examineName) {
        this.examineName = examineName;
    }

    public Object getExamineNumber() {
        return examineNumber;
    }

    public void setExamineNumber(Object examineNumber) {
        this.examineNumber = examineNumber;
    }

    public Object getExamineExplain() {
        return null;
    }

    public Object getAnnotationRemark() {
        return annotationRemark;
    }

    public void setAnnotationRemark(Object annotationRemark) {
        this.annotationRemark = annotationRemark;
    }

    public Object getAnnotationTime() {
        return annotationTime;
    }

    public void setAnnotationTime(Object annotationTime) {
        this.annotationTime = annotationTime;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

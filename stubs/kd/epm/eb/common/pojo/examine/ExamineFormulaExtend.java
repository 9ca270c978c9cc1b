// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo.examine;

public class ExamineFormulaExtend {

    private String linkTemplateId;
    private Object formulaShowName;
    private String selectDim;

    public String getLinkTemplateId() {
        return linkTemplateId;
    }

    public ExamineFormulaExtend setLinkTemplateId(String string) {
        this.linkTemplateId = string;
        return this;
    }

    public static ExamineFormulaExtend mapOf(ExamineFormulaInfo x) {
        return null;
    }

    public Object getFormulaShowName() {
        return formulaShowName;
    }

    public String getSelectDim() {
        return selectDim;
    }
}

// Stand-in, not the real class: only what this project calls, a plain data holder; mapOf takes a formula item's template,
// shown name and chosen dimension.
package kd.epm.eb.common.pojo.examine;

public class ExamineFormulaExtend {

    private String linkTemplateId;
    private Object formulaShowName;
    private String selectDim;

    public String getLinkTemplateId() {
        return linkTemplateId;
    }

    public ExamineFormulaExtend setLinkTemplateId(String linkTemplateId) {
        this.linkTemplateId = linkTemplateId;
        return this;
    }

    public static ExamineFormulaExtend mapOf(ExamineFormulaInfo x) {
        ExamineFormulaExtend extend = new ExamineFormulaExtend().setLinkTemplateId(x.getTemplateId() == null ? null : x.getTemplateId().toString());
        extend.formulaShowName = x.getFormulaShowName();
        extend.selectDim = x.getSelectDim();
        return extend;
    }

    public Object getFormulaShowName() {
        return formulaShowName;
    }

    public String getSelectDim() {
        return selectDim;
    }
}

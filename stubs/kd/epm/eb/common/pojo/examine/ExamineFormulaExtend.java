// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo.examine;

public class ExamineFormulaExtend {

    public String getLinkTemplateId() {
        return null;
    }

    public ExamineFormulaExtend setLinkTemplateId(String string) {
        return this;
    }

    public static Object mapOf(ExamineFormulaInfo x) {
        return null;
    }

    public Object getFormulaShowName() {
        return null;
    }

    public Object getSelectDim() {
        return null;
    }
}

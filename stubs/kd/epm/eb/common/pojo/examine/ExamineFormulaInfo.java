// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo.examine;

import kd.epm.eb.common.model.DynamicInfoCollection;

public class ExamineFormulaInfo {

    public ExamineFormulaInfo() {
    }

    public DynamicInfoCollection getDynamicInfoCollection() {
        return null;
    }

    public ExamineFormulaInfo setTemplateId(Object longValue) {
        return this;
    }

    public ExamineFormulaInfo setTemplateName(Object string) {
        return this;
    }

    public Object getTemplateName() {
        return null;
    }

    public String getSelectDim() {
        return null;
    }

    public ExamineFormulaInfo setDynamicInfoCollection(DynamicInfoCollection formulaMemberInfo) {
        return this;
    }

    public ExamineFormulaInfo setFormulaShowName(Object formulaShowName) {
        return this;
    }

    public ExamineFormulaInfo setSelectDim(Object selectDim) {
        return this;
    }

    public Object getTemplateId() {
        return null;
    }

    public Object getFormulaShowName() {
        return null;
    }
}

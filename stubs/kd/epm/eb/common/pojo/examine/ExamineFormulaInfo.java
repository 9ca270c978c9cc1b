// Stand-in, not the real class: only what this project calls, a plain data holder; Serializable, as pages cache it.
package kd.epm.eb.common.pojo.examine;

import kd.epm.eb.common.model.DynamicInfoCollection;

public class ExamineFormulaInfo implements java.io.Serializable {

    private DynamicInfoCollection dynamicInfoCollection;
    private Object templateId;
    private Object templateName;
    private String selectDim;
    private Object formulaShowName;

    public ExamineFormulaInfo() {
    }

    public DynamicInfoCollection getDynamicInfoCollection() {
        return dynamicInfoCollection;
    }

    public ExamineFormulaInfo setTemplateId(Object longValue) {
        this.templateId = longValue;
        return this;
    }

    public ExamineFormulaInfo setTemplateName(Object string) {
        this.templateName = string;
        return this;
    }

    public Object getTemplateName() {
        return templateName;
    }

    public String getSelectDim() {
        return selectDim;
    }

    public ExamineFormulaInfo setDynamicInfoCollection(DynamicInfoCollection formulaMemberInfo) {
        this.dynamicInfoCollection = formulaMemberInfo;
        return this;
    }

    public ExamineFormulaInfo setFormulaShowName(Object formulaShowName) {
        this.formulaShowName = formulaShowName;
        return this;
    }

    public ExamineFormulaInfo setSelectDim(String selectDim) {
        this.selectDim = selectDim;
        return this;
    }

    public Object getTemplateId() {
        return templateId;
    }

    public Object getFormulaShowName() {
        return formulaShowName;
    }
}

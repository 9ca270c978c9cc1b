// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo.examine;

import kd.epm.eb.common.model.DynamicInfoCollection;

public class ExamineFormulaInfo {

    public ExamineFormulaInfo() {
    }

    public DynamicInfoCollection getDynamicInfoCollection() {
        return null;
    }

    public void setTemplateId(Object longValue) {
    }

    public void setTemplateName(Object string) {
    }

    public Object getTemplateName() {
        return null;
    }

    public String getSelectDim() {
        return null;
    }

    public void setDynamicInfoCollection(DynamicInfoCollection formulaMemberInfo) {
    }

    public void setFormulaShowName(Object formulaShowName) {
    }

    public void setSelectDim(Object selectDim) {
    }

    public Object getTemplateId() {
        return null;
    }

    public Object getFormulaShowName() {
        return null;
    }
}

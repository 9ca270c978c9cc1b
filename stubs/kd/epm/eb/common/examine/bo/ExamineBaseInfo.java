// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.bo;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class ExamineBaseInfo {

    public ExamineBaseInfo() {
    }

    public String getGroup() {
        return null;
    }

    public String getMainDimension() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getStatus() {
        return null;
    }

    public Object getExplain() {
        return null;
    }

    public Object getCheckInfluence() {
        return null;
    }

    public java.util.List<Object> getEbtemplates() {
        return null;
    }

    public java.util.List<Object> getApplyTemplates() {
        return null;
    }

    public Object getTemplateType() {
        return null;
    }

    public void setStatus(Object object) {
    }

    public void setName(String string) {
    }

    public void setMainDimension(String string) {
    }

    public void setTemplateType(Object object) {
    }

    public void setApplyTemplates(MulBasedataDynamicObjectCollection applyTemplates) {
    }

    public void setEbtemplates(MulBasedataDynamicObjectCollection ebtemplates) {
    }

    public Long getBizModelId() {
        return null;
    }

    public void setGroup(Object gropId) {
    }

    public long getModelId() {
        return 0L;
    }

    public void setModelId(Long modelId) {
    }

    public void setNumber(Object object) {
    }

    public void setCheckInfluence(Object object) {
    }

    public void setExplain(Object object) {
    }

    public void setBizModelId(Object longValue) {
    }
}

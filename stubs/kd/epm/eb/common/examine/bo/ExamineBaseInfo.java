// Stand-in, not the real class: only what this project calls; keeps what is set and gives it back.
package kd.epm.eb.common.examine.bo;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class ExamineBaseInfo implements java.io.Serializable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    public ExamineBaseInfo() {
    }

    public String getGroup() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("group"));
    }

    public String getMainDimension() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("mainDimension"));
    }

    public String getNumber() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("number"));
    }

    public String getName() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("name"));
    }

    public Object getStatus() {
        return values.get("status");
    }

    public Object getExplain() {
        return values.get("explain");
    }

    public Object getCheckInfluence() {
        return values.get("checkInfluence");
    }

    public java.util.List<Object> getEbtemplates() {
        return (java.util.List<Object>) values.get("ebtemplates");
    }

    public java.util.List<Object> getApplyTemplates() {
        return (java.util.List<Object>) values.get("applyTemplates");
    }

    public Object getTemplateType() {
        return values.get("templateType");
    }

    public void setStatus(Object object) {
        values.put("status", object);
    }

    public void setName(String string) {
        values.put("name", string);
    }

    public void setMainDimension(String string) {
        values.put("mainDimension", string);
    }

    public void setTemplateType(Object object) {
        values.put("templateType", object);
    }

    public void setApplyTemplates(MulBasedataDynamicObjectCollection applyTemplates) {
        values.put("applyTemplates", applyTemplates);
    }

    public void setEbtemplates(MulBasedataDynamicObjectCollection ebtemplates) {
        values.put("ebtemplates", ebtemplates);
    }

    public Long getBizModelId() {
        return values.get("bizModelId") == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(values.get("bizModelId"));
    }

    public void setGroup(Object gropId) {
        values.put("group", gropId);
    }

    public long getModelId() {
        return kd.epm.eb.common.utils.convert.Convert.toLong(values.get("modelId"));
    }

    public void setModelId(Long modelId) {
        values.put("modelId", modelId);
    }

    public void setNumber(Object object) {
        values.put("number", object);
    }

    public void setCheckInfluence(Object object) {
        values.put("checkInfluence", object);
    }

    public void setExplain(Object object) {
        values.put("explain", object);
    }

    public void setBizModelId(Object longValue) {
        values.put("bizModelId", longValue);
    }
}

// Stand-in, not the real class: only what this project calls; keeps what is set and gives it back.
package kd.epm.eb.common.examine.bo;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

/**
 * Each setter stores its value in one insertion-ordered map under a property name, and the getters
 * read it back. The string getters convert with Convert.toStr and getModelId with Convert.toLong.
 * getBizModelId returns null when unset, otherwise IDUtils.toLong. The template getters cast the
 * stored collection to a List without a check.
 */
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

    public void setStatus(Object status) {
        values.put("status", status);
    }

    public void setName(String name) {
        values.put("name", name);
    }

    public void setMainDimension(String mainDimension) {
        values.put("mainDimension", mainDimension);
    }

    public void setTemplateType(Object templateType) {
        values.put("templateType", templateType);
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

    public void setNumber(Object number) {
        values.put("number", number);
    }

    public void setCheckInfluence(Object checkInfluence) {
        values.put("checkInfluence", checkInfluence);
    }

    public void setExplain(Object explain) {
        values.put("explain", explain);
    }

    public void setBizModelId(Object bizModelId) {
        values.put("bizModelId", bizModelId);
    }
}

// Stand-in, not the real class: only what this project calls; keeps what is set.
package kd.epm.eb.common.execanalyse;

/**
 * Each setter stores its argument in one map by property name, and both overloads of setId, like
 * both of setSchemeId, write the same key. Getters convert on read: show and new fall back to
 * false, text properties go through String.valueOf unless null, and colType is null when anything
 * but a SchemeColType was set.
 */
public class SchemeColSetting implements java.io.Serializable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.HashMap<>();

    public SchemeColSetting() {
    }

    public boolean getShow() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("show"), false);
    }

    public SchemeColType getColType() {
        return values.get("colType") instanceof SchemeColType ? (SchemeColType) values.get("colType") : null;
    }

    public String getNumber() {
        return values.get("number") == null ? null : String.valueOf(values.get("number"));
    }

    public String getShowName() {
        return values.get("showName") == null ? null : String.valueOf(values.get("showName"));
    }

    public String getAnalyseInfo() {
        return values.get("analyseInfo") == null ? null : String.valueOf(values.get("analyseInfo"));
    }

    public Object getDesc() {
        return values.get("desc");
    }

    public boolean getNew() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("new"), false);
    }

    public Long getId() {
        return kd.epm.eb.common.utils.IDUtils.toLong(values.get("id"));
    }

    public void setShowName(String showName) {
        values.put("showName", showName);
    }

    public void setDesc(String desc) {
        values.put("desc", desc);
    }

    public void setId(long id) {
        values.put("id", id);
    }

    public void setNew(boolean isNew) {
        values.put("new", isNew);
    }

    public void setColType(Object colType) {
        values.put("colType", colType);
    }

    public void setSchemeId(Long schemeId) {
        values.put("schemeId", schemeId);
    }

    public void setShow(Object show) {
        values.put("show", show);
    }

    public void setAnalyseInfo(String exprDisplay) {
        values.put("analyseInfo", exprDisplay);
    }

    public void setFormula(Object formula) {
        values.put("formula", formula);
    }

    public int getOrder() {
        return kd.epm.eb.common.utils.convert.Convert.toInt(values.get("order"));
    }

    public String getFormula() {
        return values.get("formula") == null ? null : String.valueOf(values.get("formula"));
    }

    public void setOrder(Object order) {
        values.put("order", order);
    }

    public Long getSchemeId() {
        return kd.epm.eb.common.utils.IDUtils.toLong(values.get("schemeId"));
    }

    public void setId(Long pkId) {
        values.put("id", pkId);
    }

    public void setNumber(Object number) {
        values.put("number", number);
    }

    public void setSchemeId(long schemeId) {
        values.put("schemeId", schemeId);
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults. Keeps what is set and gives it back (Serializable: a page caches it).
package kd.epm.eb.common.analysereport.constants;

public class AnalyseReportTemplate implements java.io.Serializable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.HashMap<>();

    public AnalyseReportTemplate() {
    }

    public Long getModelid() {
        return (Long) values.get("modelid");
    }

    public void setId(Object id) {
        values.put("id", id);
    }

    public void setNumber(Object number) {
        values.put("number", number);
    }

    public void setName(Object name) {
        values.put("name", name);
    }

    public void setDescription(Object description) {
        values.put("description", description);
    }

    public void setBizModelid(Object bizModelId) {
        values.put("bizModelid", bizModelId);
    }

    public void setModelid(Object modelId) {
        values.put("modelid", modelId);
    }

    public void setEnable(Object enable) {
        values.put("enable", enable);
    }

    public String getNumber() {
        return (String) values.get("number");
    }

    public String getName() {
        return (String) values.get("name");
    }

    public Object getDescription() {
        return values.get("description");
    }

    public boolean isEnable() {
        return Boolean.TRUE.equals(values.get("enable"));
    }

    public Long getBizModelid() {
        return (Long) values.get("bizModelid");
    }

    public Long getId() {
        return (Long) values.get("id");
    }
}

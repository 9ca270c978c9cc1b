// Stand-in, not the real class: only what this project calls; keeps what is set and every field of its JSON, and gives them back.
package kd.epm.eb.business.forecast.model;

public class MemberDto implements java.io.Serializable, com.alibaba.fastjson.parser.deserializer.ExtraProcessable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    /** A JSON field without a setter is kept too. */
    @Override
    public void processExtra(String key, Object value) {
        values.put(key, value);
    }

    public MemberDto() {
    }

    public void setNumber(Object number) {
        values.put("number", number);
    }

    public void setName(Object name) {
        values.put("name", name);
    }

    public void setId(Object id) {
        values.put("id", id);
    }

    public Object getId() {
        return values.get("id");
    }

    public String getNumber() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("number"));
    }

    public void setScope(Object scope) {
        values.put("scope", scope);
    }

    public String getScope() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("scope"));
    }

    public String getName() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("name"));
    }
}

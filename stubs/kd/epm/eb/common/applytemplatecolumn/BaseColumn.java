// Stand-in, not the real class: only what this project calls; a column of an apply template keeping what is set in
// its properties (a property read converts the kept or JSON-read value to the getter's type); its type (ColumnEnum) is the
// tag by which ColumnList reads a column back as its class. A column is shown (baseVisible) unless hidden; serializable (a page keeps its columns).
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;
import kd.bos.form.field.ComboItem;

public class BaseColumn implements java.io.Serializable {

    private final java.util.Map<String, Object> props = new java.util.LinkedHashMap<>();

    public BaseColumn() {
    }

    /** The kept property as that type (a value read from JSON converted to it); null (a list: empty) when not kept. */
    @SuppressWarnings("unchecked")
    protected <T> T prop(String name, java.lang.reflect.Type type) {
        Object value = props.get(name);
        if (value == null && type instanceof java.lang.reflect.ParameterizedType
                && List.class.isAssignableFrom((Class<?>) ((java.lang.reflect.ParameterizedType) type).getRawType())) {
            value = new java.util.ArrayList<>(); // a list not kept is empty
            props.put(name, value);
        }
        if (value == null || type == null) {
            return (T) value;
        }
        Object cast = com.alibaba.fastjson.util.TypeUtils.cast(value, type, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
        props.put(name, cast); // kept as read, so what a caller adds to a list stays
        return (T) cast;
    }

    protected void put(String name, Object value) {
        props.put(name, value);
    }

    public BaseColumn(String fieldName, String fieldKey_real, Object baseDataField, Object object) {
    }

    public String getKey() {
        return prop("key", String.class);
    }

    public String getTitle() {
        return prop("title", String.class);
    }

    public String getBizPlanTabKey() {
        return prop("bizPlanTabKey", String.class);
    }

    public String getGrouptitle() {
        return prop("grouptitle", String.class);
    }

    public ColumnEnum getType() {
        return prop("type", ColumnEnum.class);
    }

    public String getCategory() {
        return prop("category", String.class);
    }

    public String getBaseEntityId() {
        return prop("baseEntityId", String.class);
    }

    public int getSort() {
        Object v = prop("sort", Integer.class);
        return v == null ? 0 : (Integer) v;
    }

    public FieldTypeEnum getFieldtype() {
        return prop("fieldtype", FieldTypeEnum.class);
    }

    public void setBizPlanTabKey(String bizTabKey) {
        put("bizPlanTabKey", bizTabKey);
    }

    public boolean isIgnoreDB() {
        Object v = prop("ignoreDB", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public boolean getIspullfrommodel() {
        Object v = prop("ispullfrommodel", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public void setEnable(boolean enable) {
        put("enable", enable);
    }

    public boolean isBaseVisible() {
        Object v = prop("baseVisible", Boolean.class);
        return v == null ? true : (Boolean) v; // shown unless hidden
    }

    public void setIgnoreDB(boolean ignoreDB) {
        put("ignoreDB", ignoreDB);
    }

    public void setType(Object others) {
        put("type", others);
    }

    public void setBaseVisible(boolean baseVisible) {
        put("baseVisible", baseVisible);
    }

    public boolean isFinalVisible() {
        Object v = prop("finalVisible", Boolean.class);
        return v == null ? isBaseVisible() && isCustomVisible() : (Boolean) v; // shown by the template and the user's format
    }

    public boolean getIsmustinput() {
        Object v = prop("ismustinput", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public boolean isEnable() {
        Object v = prop("enable", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public List<ComboItem> getEnumdata() {
        return prop("enumdata", new com.alibaba.fastjson.TypeReference<List<ComboItem>>() {}.getType());
    }

    public void setTitle(Object title) {
        put("title", title);
    }

    public boolean isFreeze() {
        Object v = prop("freeze", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public Integer getScale() {
        return prop("scale", Integer.class);
    }

    public boolean isCustomVisible() {
        Object v = prop("customVisible", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public void setCustomVisible(Object customVisible) {
        put("customVisible", customVisible);
    }

    public void setFreeze(Object freeze) {
        put("freeze", freeze);
    }

    public void setSort(Object sort) {
        put("sort", sort);
    }

    public void setCategory(Object category) {
        put("category", category);
    }

    public void setIsmustinput(boolean mustInput) {
        put("ismustinput", mustInput);
    }

    public void setBaseEntityId(Object baseEntityId) {
        put("baseEntityId", baseEntityId);
    }

    public void setKey(Object fieldKey_real) {
        put("key", fieldKey_real);
    }

    public void setFieldtype(Object fieldType) {
        put("fieldtype", fieldType);
    }

    public void setEnumdata(List comboItemList) {
        put("enumdata", comboItemList);
    }

    public boolean isIsdoubletitle() {
        Object v = prop("isdoubletitle", Boolean.class);
        return v == null ? false : (Boolean) v;
    }
}

// Stand-in, not the real class: a text in one language (the one given, zh_CN), shown as that text; as a map it has
// that one language (keySet, entrySet, get/getItem, put/setItem, putAll and fromMap copy them), and the general one (GLang) once
// given, which it falls back to.
package kd.bos.dataentity.entity;

import java.util.List;

public class LocaleString implements ILocaleString, java.io.Serializable {
    private String value;
    private String general; // the GLang text

    public String toString() {
        return getLocaleValue();
    }

    public LocaleString(Object name) {
        this.value = name == null ? null : name.toString();
    }

    public LocaleString() {
    }

    public String getLocaleValue() {
        return value != null ? value : general;
    }

    public String getDefaultItem() {
        return getLocaleValue();
    }

    public static Object fromMap(ILocaleString source) { // a text with the languages of that one
        LocaleString copy = source == null ? null : new LocaleString();
        if (copy != null) {
            copy.putAll(source);
        }
        return copy;
    }

    public java.util.Set<String> keySet() {
        return general == null ? java.util.Set.of("zh_CN") : new java.util.LinkedHashSet<>(List.of("zh_CN", "GLang"));
    }

    public void put(Object locale, String value) {
        if ("zh_CN".equals(String.valueOf(locale))) {
            this.value = value;
        } else if ("GLang".equals(String.valueOf(locale))) {
            this.general = value;
        }
    }

    @Override
    public void put(String key, String replace) {
        put((Object) key, replace);
    }

    @Override
    public List<java.util.Map.Entry<String, String>> entrySet() {
        List<java.util.Map.Entry<String, String>> entries = new java.util.ArrayList<>(List.of(new java.util.AbstractMap.SimpleEntry<>("zh_CN", value)));
        if (general != null) {
            entries.add(new java.util.AbstractMap.SimpleEntry<>("GLang", general));
        }
        return entries;
    }

    @Override
    public String get(String lang) {
        return "zh_CN".equals(lang) ? value : "GLang".equals(lang) ? general : null;
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String key, String value) {
        put((Object) key, value);
    }

    public void putAll(Object name) { // the languages of a multi-language text or a map
        if (name instanceof ILocaleString && ((ILocaleString) name).entrySet() != null) {
            ((ILocaleString) name).entrySet().forEach(e -> put((Object) e.getKey(), e.getValue()));
        } else if (name instanceof java.util.Map) {
            ((java.util.Map<?, ?>) name).forEach((k, v) -> put((Object) String.valueOf(k), v == null ? null : v.toString()));
        }
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public void setLocaleValue(Object value) {
        this.value = value == null ? null : value.toString();
    }
}

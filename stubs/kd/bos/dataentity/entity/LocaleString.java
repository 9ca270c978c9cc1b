// Stand-in, not the real class: a text in one language (the one given, zh_CN), shown as that text; as a map it has
// that one language (keySet, entrySet, get/getItem, put/setItem).
package kd.bos.dataentity.entity;

import java.util.List;

public class LocaleString implements ILocaleString, java.io.Serializable {
    private String value;

    public String toString() {
        return value;
    }

    public LocaleString(Object name) {
        this.value = name == null ? null : name.toString();
    }

    public LocaleString() {
    }

    public String getLocaleValue() {
        return value;
    }

    public String getDefaultItem() {
        return value;
    }

    public static Object fromMap(ILocaleString iLocaleString) {
        return null;
    }

    public java.util.Set<String> keySet() {
        return java.util.Set.of("zh_CN");
    }

    public void put(Object locale, String string) {
        if ("zh_CN".equals(String.valueOf(locale))) {
            this.value = string;
        }
    }

    @Override
    public void put(String key, String replace) {
        put((Object) key, replace);
    }

    @Override
    public List<java.util.Map.Entry<String, String>> entrySet() {
        return new java.util.ArrayList<>(List.of(new java.util.AbstractMap.SimpleEntry<>("zh_CN", value)));
    }

    @Override
    public String get(String lang) {
        return "zh_CN".equals(lang) ? value : null;
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String key, String string) {
        put((Object) key, string);
    }

    public void putAll(Object name) {
    }

    public void setLocaleValue(String string) {
        this.value = string;
    }

    @Override
    public void setLocaleValue(Object object) {
        this.value = object == null ? null : object.toString();
    }
}

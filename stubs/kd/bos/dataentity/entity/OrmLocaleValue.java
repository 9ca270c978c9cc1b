// Stand-in, not the real class: a multi-language value holding the text of the current language; as a map it
// has that one language (zh_CN), whose item entrySet/setItem/getItem/get/put read and write (keySet: that language).
package kd.bos.dataentity.entity;

import java.util.List;
import java.util.Map;

public class OrmLocaleValue implements java.io.Serializable, ILocaleString {
    private String localeValue;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    public String toString() {
        return localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public boolean isEmpty() {
        return localeValue == null || localeValue.isEmpty();
    }

    public String get(String langStr) {
        return "zh_CN".equals(langStr) ? localeValue : null;
    }

    public java.util.Set<String> keySet() {
        return java.util.Set.of("zh_CN");
    }

    public List<Map.Entry<String, String>> entrySet() {
        return new java.util.ArrayList<>(List.of(new java.util.AbstractMap.SimpleEntry<>("zh_CN", localeValue)));
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public void setLocaleValue(Object value) {
        this.localeValue = value == null ? null : value.toString();
    }

    /**
     * Ignores the language here and gives the one held text for any; the host's gives that
     * language's text.
     */
    public String getItem(String lang) {
        return localeValue;
    }

    public void setItem(Object lang, Object item) {
        this.localeValue = item == null ? null : item.toString();
    }

    /**
     * Writes the one text whatever the key names.
     */
    @Override
    public void setItem(String key, String localeValue) {
        this.localeValue = localeValue;
    }

    public void put(String key, Object value) {
        if ("zh_CN".equals(key)) {
            this.localeValue = value == null ? null : value.toString();
        }
    }
}

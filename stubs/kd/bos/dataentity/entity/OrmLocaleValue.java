// Stand-in, not the real class: a multi-language value holding the text of the current language.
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
        return null;
    }

    public List<Map.Entry<String, String>> entrySet() {
        return null;
    }

    public void setLocaleValue(String string) {
        this.localeValue = string;
    }

    @Override
    public void setLocaleValue(Object object) {
        this.localeValue = object == null ? null : object.toString();
    }

    public String getItem(String string) {
        return null;
    }

    public void setItem(Object object, Object item) {
    }

    public void put(String key, Object object) {
    }
}

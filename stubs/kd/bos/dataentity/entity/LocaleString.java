// Stand-in, not the real class: a text in one language (the one given), shown as that text.
package kd.bos.dataentity.entity;

import java.util.List;

public class LocaleString implements ILocaleString {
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
        return null;
    }

    public void put(Object locale, String string) {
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

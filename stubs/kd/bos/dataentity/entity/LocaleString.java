// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.entity;

import java.util.List;

public class LocaleString {

    public LocaleString(Object name) {
    }

    public LocaleString() {
    }

    public String getLocaleValue() {
        return null;
    }

    public static Object fromMap(ILocaleString iLocaleString) {
        return null;
    }

    public List<String> keySet() {
        return null;
    }

    public void put(Object locale, String string) {
    }

    public void putAll(Object name) {
    }

    public void setLocaleValue(String string) {
    }
}

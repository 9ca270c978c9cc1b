// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.entity;

import java.util.List;
import java.util.Map;

public class OrmLocaleValue {

    public String getLocaleValue() {
        return null;
    }

    public boolean isEmpty() {
        return false;
    }

    public String get(String langStr) {
        return null;
    }

    public List<Map.Entry<String, String>> entrySet() {
        return null;
    }

    public void setLocaleValue(String string) {
    }

    public Object getItem(String string) {
        return null;
    }

    public void setItem(Object object, Object item) {
    }

    public void put(String key, Object object) {
    }
}

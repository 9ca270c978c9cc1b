// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.entity;

import java.util.List;
import java.util.Map;

public interface ILocaleString {

    default List<Map.Entry<String, String>> entrySet() {
        return null;
    }

    default void setItem(String key, String value) {
    }

    default String get(String lang) {
        return null;
    }

    default String getLocaleValue() {
        return null;
    }

    default void put(String key, String replace) {
    }

    default void setLocaleValue(Object value) {
    }

    default String getItem(String key) {
        return null;
    }

    default String getLocaleValue_zh_CN() {
        return null;
    }

    default java.util.Set<String> keySet() {
        return null;
    }

    default boolean isEmpty() {
        return false;
    }
}

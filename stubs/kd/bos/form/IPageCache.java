// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stores nothing: get, getBigObject and getAll give null even after put, unlike the platform's
 * page cache.
 */
public interface IPageCache {

    default String getBigObject(String key) {
        return null;
    }

    default void put(Map cache) {
    }

    default void removeBigObject(String key) {
    }

    default void putBigObject(String key, Object value) {
    }

    default Map<String, String> getAll() {
        return null;
    }

    default void batchRemove(ArrayList keys) {
    }

    default void put(Object key, Object f7value) {
    }

    default void batchRemove(List toRemoveKeys) {
    }

    default String get(Object key) {
        return null;
    }

    default void remove(Object key) {
    }
}

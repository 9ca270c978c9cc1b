// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IPageCache {

    default String getBigObject(String string) {
        return null;
    }

    default void put(Map cache) {
    }

    default void removeBigObject(String string) {
    }

    default void putBigObject(String string, Object object) {
    }

    default Map<String, String> getAll() {
        return null;
    }

    default void batchRemove(ArrayList arrayList) {
    }

    default void put(Object object, Object f7value) {
    }

    default void batchRemove(List toRemoveKeys) {
    }

    default String get(Object object) {
        return null;
    }

    default void remove(Object object) {
    }
}

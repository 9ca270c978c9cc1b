// Stand-in, not the real class: the page cache of a form opened by the runner, a map.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

public class RunnerPageCache implements IPageCache {

    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, Object> bigObjects = new LinkedHashMap<>();

    @Override
    public String getBigObject(String string) {
        Object v = bigObjects.get(string);
        return v == null ? null : v.toString();
    }

    @Override
    public void put(Map cache) {
        ((Map<?, ?>) cache).forEach((k, v) -> put(k, v));
    }

    @Override
    public void removeBigObject(String string) {
        bigObjects.remove(string);
    }

    @Override
    public void putBigObject(String string, Object object) {
        bigObjects.put(string, object);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }

    @Override
    public void batchRemove(ArrayList arrayList) {
        batchRemove((List) arrayList);
    }

    @Override
    public void put(Object object, Object f7value) {
        if (f7value == null) {
            values.remove(String.valueOf(object));
        } else {
            values.put(String.valueOf(object), f7value.toString());
        }
    }

    @Override
    public void batchRemove(List toRemoveKeys) {
        for (Object k : toRemoveKeys) {
            values.remove(String.valueOf(k));
        }
    }

    @Override
    public String get(Object object) {
        return values.get(String.valueOf(object));
    }

    @Override
    public void remove(Object object) {
        values.remove(String.valueOf(object));
    }
}

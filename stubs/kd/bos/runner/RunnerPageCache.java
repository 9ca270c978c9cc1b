// Stand-in, not the real class: the page cache of a form opened by the runner, a map; a cache made for a page id
// (kd.bos.mvc.cache.PageCache(pageId)) shares the cache of the page open with that id.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

public class RunnerPageCache implements IPageCache {

    private static final Map<String, RunnerPageCache> PAGES = new java.util.concurrent.ConcurrentHashMap<>();

    private final Map<String, String> values;
    private final Map<String, Object> bigObjects;

    public RunnerPageCache() {
        values = new LinkedHashMap<>();
        bigObjects = new LinkedHashMap<>();
    }

    /** The cache of the page open with this id (its maps), or a new one. */
    protected RunnerPageCache(String pageId) {
        RunnerPageCache page = pageId == null ? null : PAGES.get(pageId);
        values = page == null ? new LinkedHashMap<>() : page.values;
        bigObjects = page == null ? new LinkedHashMap<>() : page.bigObjects;
    }

    /** The runner opens a page with this id and this cache. */
    static void register(String pageId, RunnerPageCache cache) {
        if (pageId != null) {
            PAGES.put(pageId, cache);
        }
    }

    @Override
    public String getBigObject(String key) {
        Object v = bigObjects.get(key);
        return v == null ? null : v.toString();
    }

    @Override
    public void put(Map cache) {
        ((Map<?, ?>) cache).forEach((k, v) -> put(k, v));
    }

    @Override
    public void removeBigObject(String key) {
        bigObjects.remove(key);
    }

    @Override
    public void putBigObject(String key, Object value) {
        bigObjects.put(key, value);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }

    @Override
    public void batchRemove(ArrayList keys) {
        batchRemove((List) keys);
    }

    @Override
    public void put(Object key, Object f7value) {
        if (f7value == null) {
            values.remove(String.valueOf(key));
        } else {
            values.put(String.valueOf(key), f7value.toString());
        }
    }

    @Override
    public void batchRemove(List toRemoveKeys) {
        for (Object k : toRemoveKeys) {
            values.remove(String.valueOf(k));
        }
    }

    @Override
    public String get(Object key) {
        return values.get(String.valueOf(key));
    }

    @Override
    public void remove(Object key) {
        values.remove(String.valueOf(key));
    }
}

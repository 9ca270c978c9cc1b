// Stand-in, not the real class: only what this project calls. Given behaviour because the rule
// jobs keep their page state through it: an object goes into the page cache as JSON under its
// class name (or a given key); the loading cache is a map.
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.core.type.TypeReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.form.IPageCache;

public class CacheUtils {

    private static final Map<String, Object> LOADING_CACHE = new ConcurrentHashMap<>(16);

    public static void put(Object pageCache, Object pojo) {
        if (pojo != null) {
            put(pageCache, pojo.getClass().getName(), pojo);
        }
    }

    public static void put(Object pageCache, String key, Object value) {
        ((IPageCache) pageCache).put(key, value instanceof String ? value : JsonUtils.getJsonString(value));
    }

    public static <T> T get(Object pageCache, Class<T> type) {
        return get(pageCache, type.getName(), type);
    }

    public static String get(Object pageCache, String key) {
        return ((IPageCache) pageCache).get(key);
    }

    public static <T> T get(Object pageCache, String key, Class<T> type) {
        return JsonUtils.readValue(((IPageCache) pageCache).get(key), type);
    }

    public static <T> T get(Object pageCache, String key, TypeReference<T> typeReference) {
        return JsonUtils.readValue(((IPageCache) pageCache).get(key), typeReference);
    }

    public static void remove(Object pageCache, Object key) {
        ((IPageCache) pageCache).remove(key instanceof Class ? ((Class<?>) key).getName() : key);
    }

    public static String getAndRemove(Object pageCache, String key) {
        String value = ((IPageCache) pageCache).get(key);
        ((IPageCache) pageCache).remove(key);
        return value;
    }

    public static void setBoolean(Object pageCache, String key, boolean value) {
        ((IPageCache) pageCache).put(key, String.valueOf(value));
    }

    public static boolean getBoolean(Object pageCache, String key) {
        return Boolean.parseBoolean(((IPageCache) pageCache).get(key));
    }

    public static boolean getAndRemoveBoolean(Object pageCache, String key) {
        return Boolean.parseBoolean(getAndRemove(pageCache, key));
    }

    public static Object loadingCacheGet(String key) {
        return LOADING_CACHE.get(key);
    }

    public static void loadingCacheInvalidate(String key) {
        LOADING_CACHE.remove(key);
    }
}

// Stand-in, not the real class: a cache of texts, a map (expiry is not played).
package kd.bos.cache;

public class DistributeSessionlessCache {
    private final java.util.Map<String, String> values = new java.util.concurrent.ConcurrentHashMap<>();

    public void put(Object key, String value) {
        if (value == null) {
            values.remove(String.valueOf(key));
        } else {
            values.put(String.valueOf(key), value);
        }
    }

    /**
     * The timeout is ignored here, so the entry stays until it is removed, unlike the platform's
     * cache, which drops it once that time has passed.
     */
    public void put(String key, String value, int timeout) {
        put(key, value);
    }

    public String get(Object key) {
        return values.get(String.valueOf(key));
    }

    public void remove(Object key) {
        values.remove(String.valueOf(key));
    }
}

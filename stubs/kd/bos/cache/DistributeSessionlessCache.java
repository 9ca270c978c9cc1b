// Stand-in, not the real class: a cache of texts, a map (expiry is not played).
package kd.bos.cache;

public class DistributeSessionlessCache {
    private final java.util.Map<String, String> values = new java.util.concurrent.ConcurrentHashMap<>();

    public void put(Object object, String string) {
        if (string == null) {
            values.remove(String.valueOf(object));
        } else {
            values.put(String.valueOf(object), string);
        }
    }

    public void put(String string, String string2, int value) {
        put(string, string2);
    }

    public String get(Object string) {
        return values.get(String.valueOf(string));
    }

    public void remove(Object object) {
        values.remove(String.valueOf(object));
    }
}

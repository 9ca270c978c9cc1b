// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.cache;

public class ThreadCache {

    public static void put(String key, boolean value) {
    }

    public static void put(String key, Boolean value) {
    }
}

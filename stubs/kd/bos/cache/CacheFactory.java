// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.cache;

public class CacheFactory {

    public static Object getCommonCacheFactory() {
        return null;
    }
}

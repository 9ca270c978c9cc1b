// Stand-in, not the real class: only what this project calls; valueOf gives the value itself (nothing is pooled).
package kd.epm.eb.common.cache.utils;

public class ObjectCache {

    private static final ObjectCache INSTANCE = new ObjectCache();

    public static ObjectCache get() {
        return INSTANCE;
    }

    public Object valueOf(Object tempSeq) {
        return tempSeq;
    }
}

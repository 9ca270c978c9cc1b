// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.utils;

public class ObjectCache {

    public static ObjectCache get() {
        return null;
    }

    public Object valueOf(Object tempSeq) {
        return null;
    }
}

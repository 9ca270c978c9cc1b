// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.cache;

import java.util.concurrent.TimeUnit;

public interface ICache {

    default String get(String key) {
        return null;
    }

    default void set(String key, Object cacheValue, int value, TimeUnit timeUnit) {
    }

    default void remove(String key) {
    }
}

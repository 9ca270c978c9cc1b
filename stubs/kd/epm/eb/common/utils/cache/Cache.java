// Stand-in, not the real class: only what this project calls; get gives one cache of this process, a map
// (expiry times are not kept).
package kd.epm.eb.common.utils.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class Cache {

    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    private static final ICache CACHE = new ICache() {
        @Override
        public String get(String key) {
            return key == null ? null : VALUES.get(key);
        }

        @Override
        public void set(String key, Object value, int time, TimeUnit timeUnit) {
            if (key != null) {
                if (value == null) {
                    VALUES.remove(key);
                } else {
                    VALUES.put(key, String.valueOf(value));
                }
            }
        }

        @Override
        public void remove(String key) {
            if (key != null) {
                VALUES.remove(key);
            }
        }
    };

    public static ICache get() {
        return CACHE;
    }
}

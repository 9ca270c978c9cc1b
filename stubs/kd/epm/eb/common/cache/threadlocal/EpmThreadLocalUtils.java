// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.threadlocal;

import java.util.Set;

public class EpmThreadLocalUtils {

    public static Set<Long> getPermMembIds(String string, Long modelId, Long busModelId, Long entityViewId, Object object, boolean flag) {
        return null;
    }

    public static Set<String> getPermMembNumbers(Object userId, String dimNumber, Object id, long busModelId, Long viewId, Object object, boolean flag) {
        return null;
    }

    public static void setDimNoCheckVersion(Object modelId) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.control.impl.model.BgItemMapping;

public class BgMemMappingServiceHelper {

    public static void clearCacheByMapping(Set mappingIds) {
    }

    public static void clearCacheByMapping(Long mappingId) {
    }

    public static void clearCacheByMapping(long value) {
    }

    public static Map<Long, BgItemMapping> loadMapping(Set mappingIdSet) {
        return null;
    }

    public static void clearCacheByModel(Long modelId, Long dimensionId) {
    }
}

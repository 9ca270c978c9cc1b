// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.propertycache;

import java.util.List;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

public class MemberPropCacheService {

    public static void remove() {
    }

    public static void rebulid(Long modelId) {
    }

    public static MemberPropCache getOrCreate(Object modelId) {
        return null;
    }

    public static void updateVersion(Long modelId, long dimensionId) {
    }

    public static void updateVersion(Long modelId, Long dimensionId) {
    }

    public static void updateVersion(Long modelId, List list) {
    }
}

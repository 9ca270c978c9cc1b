// Stand-in, not the real class: only what this project calls, with plain defaults; getOrCreate gives the MemberPropCache
// of the model (over its stand-in model cache; null where the model id is none).
package kd.epm.eb.common.cache.propertycache;

import java.util.List;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

public class MemberPropCacheService {

    public static void remove() {
    }

    public static void rebulid(Long modelId) {
    }

    public static MemberPropCache getOrCreate(Object modelId) {
        kd.epm.eb.common.cache.IModelCacheHelper modelCache = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId);
        return modelCache == null ? null : new MemberPropCache(modelCache);
    }

    public static void updateVersion(Long modelId, long dimensionId) {
    }

    public static void updateVersion(Long modelId, Long dimensionId) {
    }

    public static void updateVersion(Long modelId, List dimensionIds) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache;

import java.util.List;
import kd.epm.eb.common.cache.impl.Member;

public class ModelCacheContext implements IModelCacheHelper {

    public static void remove() {
    }

    public static ModelCacheContext getOrCreate(Object modelId) {
        return null;
    }

    public List<Member> getMembers(Long viewId, String dimensionNumber) {
        return null;
    }

    public static void removeModel(Object modelId) {
    }

    public static IModelCacheHelper getOrCreate(Object object, boolean isCreate) {
        return null;
    }
}

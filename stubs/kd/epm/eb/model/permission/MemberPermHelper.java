// Stand-in, not the real class: only what this project calls, with plain defaults; the model sets are empty (no models).
package kd.epm.eb.model.permission;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MemberPermHelper {

    public static Set<Long> getLimitedModelListByUser() {
        return new java.util.HashSet<>();
    }

    public static Set<Long> getLimitedModelListByUser(Object application) {
        return new java.util.HashSet<>();
    }

    public static kd.bos.orm.query.QFilter getModelPermFilter(String string) {
        return null;
    }

    public static boolean ifUserHasRootPermByModel(Object userId, Object longValue) {
        return false;
    }

    public static Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection dcs) {
        return null;
    }

    public static boolean isModelManager(Object modelId) {
        return false;
    }

    public static Set<Long> getLimitedModelListByUser(Object object, Object executeUserId) {
        return new java.util.HashSet<>();
    }
}

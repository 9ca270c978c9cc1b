// Stand-in, not the real class: only what this project calls, with plain defaults; a user's limited models are those whose epm_modelperm records list the user as a manager, and managers hold the root permission.
package kd.epm.eb.model.permission;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MemberPermHelper {

    public static Set<Long> getLimitedModelListByUser() {
        return getLimitedModelListByUser(null, kd.bos.context.RequestContext.get().getCurrUserId());
    }

    public static Set<Long> getLimitedModelListByUser(Object application) {
        return getLimitedModelListByUser();
    }

    public static kd.bos.orm.query.QFilter getModelPermFilter(String modelField) {
        return null;
    }

    public static boolean ifUserHasRootPermByModel(Object userId, Object modelId) {
        return kd.epm.eb.common.utils.ModelServiceHelper.getManagersByModel(modelId, true, true).contains(kd.epm.eb.common.utils.IDUtils.toLong(userId));
    }

    public static Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection dcs) {
        return null;
    }

    public static boolean isModelManager(Object modelId) {
        return ifUserHasRootPermByModel(kd.bos.context.RequestContext.get().getCurrUserId(), modelId);
    }

    public static Set<Long> getLimitedModelListByUser(Object object, Object executeUserId) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        kd.bos.runner.Store.find("epm_modelperm", null, null, 0).stream().filter(p -> ifUserHasRootPermByModel(executeUserId, p.getLong("model")))
                .forEach(p -> ids.add(p.getLong("model")));
        return ids;
    }
}

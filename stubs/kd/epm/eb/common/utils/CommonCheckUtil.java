// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class CommonCheckUtil {

    public static boolean checkCanCutOrDelete(IModelCacheHelper modelCache, Object number) {
        return false;
    }

    public static boolean checkDataLock(Long modelId, Long bizModelId, Map dimensions) {
        return false;
    }

    public static boolean checkRollBudget(Long modelId, Map dimensions) {
        return false;
    }

    public static boolean checkChangeType(Map dimensions) {
        return false;
    }

    public static boolean checkAuditTrailUse(IModelCacheHelper modelCacheHelper, Map dimensions, Object auditTrailUse) {
        return false;
    }
}

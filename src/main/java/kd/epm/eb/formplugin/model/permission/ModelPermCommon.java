package kd.epm.eb.formplugin.model.permission;

import java.util.Set;
import java.util.stream.Collectors;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Model permission helpers of the role and chronological-book pages.
 */
public class ModelPermCommon {

    /** Whether the current user administers at least one model (the role pages are for model administrators). */
    public static boolean isSysAdmin() {
        Set<Long> modelIds = ModelUtil.getModelIdsWithPerm("epm_model", null);
        // A null set and an empty set both mean the user administers no model.
        return modelIds != null && !modelIds.isEmpty();
    }

    /** The models the current user may give roles on in the app, as ids joined by commas (the page's dimension object ids). */
    public static String getModelScop(String appId, String entity) {
        // appId must be a number that ApplicationTypeEnum knows. Example: models 11 and 12 give
        // "11,12" (in the set's iteration order), and none gives "".
        Set<Long> modelIds = ModelUtil.getModelIdsWithPerm(entity, ApplicationTypeEnum.getEnumByNumber(appId));
        if (modelIds == null) {
            return "";
        }
        return modelIds.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}

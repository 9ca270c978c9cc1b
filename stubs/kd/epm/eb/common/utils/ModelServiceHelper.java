// Stand-in, not the real class: only what this project calls, with plain defaults; the models a user may see are the epm_model records of the runner's store, a model's managers the users of its epm_modelperm records (they hold its root permission);
// isEBModel/isOldEbModel/isBGMDModel: the model's record has the EB/BGMD app's reporttype (an upgraded model has the BG app's).
package kd.epm.eb.common.utils;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class ModelServiceHelper {

    public static boolean isOldEbModel(Long modelId) {
        return isEBModel(kd.bos.runner.Store.byId("epm_model", modelId));
    }

    public static boolean isModelManager(Long modelId) {
        return getManagersByModel(modelId, true, true).contains(kd.bos.context.RequestContext.get().getCurrUserId());
    }

    public static boolean isEBModel(DynamicObject modelObj) {
        return modelObj != null && kd.epm.eb.common.enums.ApplicationTypeEnum.isEB(modelObj.getString("reporttype"));
    }

    public static Set<Long> getLimitedModelListByUser(Object application) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        kd.bos.runner.Store.find("epm_model", null, "id", -1).forEach(m -> ids.add(m.getLong("id")));
        return ids;
    }

    public static boolean isBGMDModel(Object modelId) {
        return CommonUtils.isBgmdModel(modelId);
    }

    public static Set<Long> getManagersByModel(Object modelId, boolean flag, boolean flag2) {
        Set<Long> ids = new java.util.LinkedHashSet<>(); // the users (not groups) on the model's epm_modelperm entry rows
        for (DynamicObject perm : kd.bos.runner.Store.find("epm_modelperm", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0)) {
            perm.getDynamicObjectCollection("modelpermentry").stream().filter(r -> r.get("etype") == null || "bos_user".equals(r.getString("etype")))
                    .forEach(r -> ids.add(r.getLong("eusers")));
        }
        return ids;
    }

    public static boolean isModelManager(Long modelId, Object application) {
        return false;
    }

    /** A manager of the model (its epm_modelperm users) holds the root permission of its members. */
    public static boolean isUserHasRootPermByModel(Object userId, Object modelId) {
        return getManagersByModel(modelId, true, true).contains(IDUtils.toLong(userId));
    }

    public static String getDimEntityKeyByDImNum(String dimNumber) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; getTempIds gives the temps' template ids,
// getOrgMember the Entity member of the submit's organisation from the model cache; getFormId the approval bill's form
// (eb_approvebill), getAppId the app of the submit's model (by its reporttype).
package kd.epm.eb.common.approveBill;

import java.util.Collection;
import java.util.Set;
import kd.bos.entity.operate.result.OperationResult;
import kd.epm.eb.common.cache.impl.Member;

public class ApproveBillCommon {

    public static String getAppId(Entity.ApproveBillSubMitInfo approveBillSubMitInfo) {
        kd.bos.dataentity.entity.DynamicObject model = kd.bos.runner.Store.byId("epm_model", approveBillSubMitInfo.getSubmitDims().getModelId());
        kd.epm.eb.common.enums.ApplicationTypeEnum app = model == null ? null : kd.epm.eb.common.enums.ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype"));
        return app == null ? null : app.getAppnum();
    }

    public static String getFormId(Entity.ApproveBillSubMitInfo approveBillSubMitInfo) {
        return "eb_approvebill";
    }

    public static Member getOrgMember(Entity.ApproveBillSubMitInfo rptInfo, Object object) {
        kd.epm.eb.common.cache.IModelCacheHelper cache = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(rptInfo.getSubmitDims().getModelId());
        return cache == null ? null : cache.getMember("Entity", rptInfo.getSubmitDims().getViewId(), rptInfo.getSubmitDims().getOrgId());
    }

    public static Set<Long> getTempIds(Collection rptTemps) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        for (Object temp : rptTemps) {
            ids.add(((kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp) temp).getTempId());
        }
        return ids;
    }

    public static java.util.Set<Long> getRptIds(Object rptTemps, Object id) {
        return null;
    }

    public static Set<Long> getApproveBillIds(Object rptTemps) {
        return null;
    }

    public static void addErrIntoResult(String title, Object message, OperationResult result) {
    }
}

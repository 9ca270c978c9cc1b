// Stand-in, not the real class: only what this project calls, with plain defaults; queryApp reads the view's app id,
// getModelIds gives every model (the managed ones with the flag); getModelFilter: id in those of them of the page's app;
// getModelQfilterByApp: reporttype that of the page's app;
// isEbModel/isBGModel: the model's record has the EB/BG app's reporttype (isAllBGModel: each model's).
package kd.epm.eb.model.utils;

import java.util.List;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class ModelUtil {

    public static ApplicationTypeEnum queryApp(Object view) {
        for (kd.bos.form.IFormView v = (kd.bos.form.IFormView) view; v != null; v = v.getParentView()) {
            ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(v.getFormShowParameter().getAppId());
            if (app != null) {
                return app;
            }
        }
        return null;
    }

    public static QFilter getModelQfilterByApp(Object view) { // the models of the page's app: its reporttype (bgm: bgmd's)
        ApplicationTypeEnum app = queryApp(view) == ApplicationTypeEnum.BGM ? ApplicationTypeEnum.BGMD : queryApp(view);
        return app == null || app.getIndex() == null ? null : new QFilter("reporttype", "=", app.getIndex());
    }

    public static List<QFilter> getModelFilter(Object view) {
        return getModelFilter(view, false);
    }

    public static boolean isEbOrBgModel(Long modelId) {
        return false;
    }

    public static Set<Long> getModelIds(Object formView, boolean onlyManager) {
        if (onlyManager) {
            return kd.epm.eb.model.permission.MemberPermHelper.getLimitedModelListByUser();
        }
        Set<Long> ids = new java.util.LinkedHashSet<>();
        kd.bos.runner.Store.find("epm_model", null, null, 0).forEach(m -> ids.add(m.getLong("id")));
        return ids;
    }

    public static Set<Long> getModelIdsWithPerm(String entityId, ApplicationTypeEnum application) {
        return null;
    }

    public static void hideBussModelNameByEbOrBgModel(Set colsToHide, Long modelId) {
    }

    public static boolean isNewEb() {
        return false;
    }

    public static Set<Long> getModelIdsWithPermItem(String entityId, Object application, String permItemId) {
        return null;
    }

    public static boolean isBGModel(Object modelId) {
        kd.bos.dataentity.entity.DynamicObject model = modelId == null ? null : kd.bos.runner.Store.byId("epm_model", modelId);
        return model != null && ApplicationTypeEnum.BG.getIndex().equals(model.getString("reporttype"));
    }

    public static Long getDefaultModel(String entityId, ApplicationTypeEnum application) {
        return null;
    }

    public static String getOtherAppNum(Object view) {
        return null;
    }

    public static boolean isAllBGModel(List models) {
        return models.stream().allMatch(ModelUtil::isBGModel);
    }

    public static List<QFilter> getModelFilter(Object view, boolean onlyManager) {
        ApplicationTypeEnum app = queryApp(view) == ApplicationTypeEnum.BGM ? ApplicationTypeEnum.BGMD : queryApp(view); // bgm: the bgmd models
        Set<Long> ids = getModelIds(view, onlyManager);
        ids.removeIf(id -> { // a model of another app's reporttype (one the store gives none is kept)
            String type = kd.bos.runner.Store.byId("epm_model", id) == null ? null : kd.bos.runner.Store.byId("epm_model", id).getString("reporttype");
            return app != null && type != null && !type.isEmpty() && !app.getIndex().equals(type);
        });
        return new java.util.ArrayList<>(java.util.List.of(new QFilter("id", "in", ids)));
    }

    public static boolean isEbModel(Long modelId) {
        kd.bos.dataentity.entity.DynamicObject model = kd.bos.runner.Store.byId("epm_model", modelId);
        return model != null && ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"));
    }
}

// Stand-in, not the real class: the user's model on opening a form (also in the choice of a
// permission form, with no business model) is the model of the user's latest epm_userselect record of the page's app (application =
// the app's index, modifier = the user, date) that is a model of that app the user may use (as the pages' userPerModelSet counts
// them: by function permission on the page's form, FunPermissionHelper.getEffectiveByPermModel; managed, MemberPermHelper.getLimitedModelListByUser;
// by role), else the first such epm_model record of the runner's store, else null (also where the store has no model of the app
// at all); saveUserSelectWhenModelChange keeps the picked model in that record; the rest are plain defaults. getF7SelectId gives the id held in the named base-data field.
package kd.epm.eb.model.utils;

import kd.epm.eb.common.model.UserSelectModel;

public class UserSelectUtil {

    public static Long getModelIdAfterCreateNewData(Object view, String modelKey, boolean notManageForm) {
        java.util.Set<Long> usable = userPerModelSet(view);
        java.util.List<kd.bos.dataentity.entity.DynamicObject> models = kd.bos.runner.Store.find("epm_model",
                view instanceof kd.bos.form.IFormView ? ModelUtil.getModelFilter(view, false) : null, "id", 0);
        models.removeIf(m -> !usable.contains(m.getLong("id")));
        for (kd.bos.dataentity.entity.DynamicObject pick : kd.bos.runner.Store.find("epm_userselect", userSelectFilter(view), "date desc", 0)) {
            Long modelId = kd.epm.eb.common.utils.IDUtils.toLong(pick.get("model"));
            if (models.stream().anyMatch(m -> modelId.equals(m.getLong("id")))) {
                return modelId;
            }
        }
        return models.isEmpty() ? null : models.get(0).getLong("id");
    }

    /** The models the user may use, as BGMDHomePlugin.userPerModelSet counts them. */
    private static java.util.Set<Long> userPerModelSet(Object view) {
        kd.epm.eb.common.enums.ApplicationTypeEnum app = view instanceof kd.bos.form.IFormView ? ModelUtil.queryApp(view) : null;
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>(kd.epm.eb.common.permission.FunPermissionHelper.getEffectiveByPermModel(
                view instanceof kd.bos.form.IFormView ? ((kd.bos.form.IFormView) view).getEntityId() : null, app));
        ids.addAll(kd.epm.eb.model.permission.MemberPermHelper.getLimitedModelListByUser());
        ids.addAll(kd.epm.eb.common.permission.FunPermissionHelper.getRoleModel(kd.bos.context.RequestContext.get().getCurrUserId(), "epm_model", app));
        return ids;
    }

    /** The user's model picks of the page's app (all apps where the page has none). */
    private static kd.bos.orm.query.QFilter userSelectFilter(Object view) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("modifier", "=", kd.bos.context.RequestContext.get().getCurrUserId())
                .and("date", "is not null", "");
        return appIndex(view) == null ? filter : filter.and("application", "=", appIndex(view));
    }

    private static String appIndex(Object view) { // bgm keeps bgmd's models
        kd.epm.eb.common.enums.ApplicationTypeEnum app = view instanceof kd.bos.form.IFormView ? ModelUtil.queryApp(view) : null;
        return app == null ? null : (app == kd.epm.eb.common.enums.ApplicationTypeEnum.BGM ? kd.epm.eb.common.enums.ApplicationTypeEnum.BGMD : app).getIndex();
    }

    public static UserSelectModel getUserSelect4PermForm(Object view, String modelKey, boolean notManageForm, boolean flag2) {
        return new UserSelectModel(getModelIdAfterCreateNewData(view, modelKey, notManageForm), null);
    }

    public static void saveUserSelectWhenBizModelChange(Object view, Long lastModelId, Long lastBCRId) {
    }

    public static Long getF7SelectId(Object view, String key) {
        Object value = ((kd.bos.form.IFormView) view).getModel().getValue(key);
        return value == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(value);
    }

    public static Long getModelIdAfterCreateNewData(Object view, String modelKey, Boolean notManageForm) {
        return getModelIdAfterCreateNewData(view, modelKey, Boolean.TRUE.equals(notManageForm));
    }

    /** Keeps the picked model as the user's latest epm_userselect of the page's app. */
    public static void saveUserSelectWhenModelChange(Object view, Object model_new) {
        kd.bos.dataentity.entity.DynamicObject model = kd.bos.runner.Store.byId("epm_model", model_new);
        if (model == null) {
            return;
        }
        java.util.List<kd.bos.dataentity.entity.DynamicObject> picks = kd.bos.runner.Store.find("epm_userselect", userSelectFilter(view), "date desc", 1);
        kd.bos.dataentity.entity.DynamicObject pick = picks.isEmpty() ? kd.bos.runner.Store.newObject("epm_userselect") : picks.get(0);
        pick.set("modifier", kd.bos.context.RequestContext.get().getCurrUserId());
        pick.set("application", appIndex(view));
        pick.set("model", model);
        pick.set("date", new java.util.Date());
        kd.bos.runner.Store.save(pick);
    }
}

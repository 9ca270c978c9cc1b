/*
 * Blocks model operations while a budget model is under maintenance. For users who are not model
 * managers, it reads the model's current mode and the executing operation-purpose maintenance
 * plan, and shows the plan's announcement in a modal confirm form. In admin mode the announcement
 * is shown on every check and the user's cached marker for that plan is cleared. Outside admin
 * mode an executing plan's announcement is shown once per user, until a cache entry timed to the
 * announcement start lapses. The click helpers run the same check and cancel the button or toolbar
 * event when it returns true.
 */
package kd.epm.eb.formplugin.adminmode.utils;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.enums.adminmode.PlanStatusEnum;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.model.utils.ModelUtil;

import org.jetbrains.annotations.NotNull;

public class AdminModelUtil {

    /**
     * The key is scoped to model, plan and current user, so each user's "already prompted" marker
     * is kept apart; e.g. model 10 and plan 20 give "ADMIN_WAIT_10_20_" followed by the user id.
     */
    public static String getCacheKey(@NotNull Long model, @NotNull Long plan) {
        return "ADMIN_WAIT_" + model + "_" + plan + "_" + UserUtils.getUserId();
    }

    /**
     * Runs the same check but discards whether a prompt was shown.
     */
    public static void checkAdminMode(Long modelId, IFormView formView) {
        checkAdminModeNeedResult(modelId, formView);
    }

    /**
     * Returns true only when a confirm form was opened, which callers use to cancel the action; a
     * null model id or a model manager always gets false.
     */
    public static boolean checkAdminModeNeedResult(Long modelId, IFormView formView) {
        if (IDUtils.isNull(modelId)) {
            return false;
        }
        // Model managers bypass the maintenance block entirely, in both modes.
        if (ModelServiceHelper.isModelManager(modelId, ModelUtil.queryApp(formView))) {
            return false;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(modelId, "epm_model", "id,currentmode");
        if (dynamicObject != null) {
            String currentmode = dynamicObject.getString("currentmode");
            if (StringUtils.isNotEmpty(currentmode) && CurrentModeEnum.ADMIN.getIndex().equals(currentmode)) {
                // 管理模式下查询执行中的维护计划
                DynamicObject planDyn = queryModelExecutePlanByStatus(modelId, PlanStatusEnum.EXECUTING);
                if(planDyn != null){
                    // Removing the marker means that if admin mode ends while this plan is still
                    // executing, the user can be prompted once more in the non-admin branch.
                    Cache.get().remove(getCacheKey(modelId, planDyn.getLong("id")));
                    showConfirm(formView, planDyn.getString("announcementcontent.content"), null, null);
                    return true;
                }

                // With no executing plan, falls back to the newest execute log by executetime,
                // skipping entries whose actiontype is "2"; only one row is read.
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and(new QFilter("actiontype", "!=", "2"));
                // 没有执行中的维护计划，查看最新的变更日志
                DynamicObjectCollection logDyns = QueryServiceHelper.query("eb_mnt_executelog",
                        "announcementcontent,announcementcontent.content",
                        new QFilter[]{qFilter}, "executetime desc", 1);
                if(CollectionUtils.isNotEmpty(logDyns)){
                    showConfirm(formView, logDyns.get(0).getString("announcementcontent.content"), null, null);
                    return true;
                }
            } else {
                // 是否在提示过程中
                // 查询执行中的维护计划
                DynamicObject planDyn = queryModelExecutePlanByStatus(modelId, PlanStatusEnum.EXECUTING);

                if(planDyn != null){
                    String cacheInfo = Cache.get().get(getCacheKey(modelId, planDyn.getLong("id")));
                    // A user whose marker is still live, or a plan with no announcement start
                    // time, gets no prompt, and the method falls through to false.
                    if(StringUtils.isEmpty(cacheInfo) && planDyn.getDate("announcementcontent.starttime") != null){
                        // 缓存记录，有效期至公告开始时间
                        long remaining = planDyn.getDate("announcementcontent.starttime").getTime() - TimeServiceHelper.now().getTime();
                        // A start time already past or beyond the int range keeps the entry for the longest lifetime.
                        int time = remaining <= 0 || remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remaining;
                        // The plan id is stored under the per-user key with a lifetime in
                        // milliseconds; e.g. a start time 90,000 ms ahead gives time 90000, so
                        // this user is not prompted again for 90 seconds.
                        Cache.get().set(getCacheKey(modelId, planDyn.getLong("id")), planDyn.getString("id"), time, TimeUnit.MILLISECONDS);

                        showConfirm(formView, planDyn.getString("announcementcontent.content"), null, null);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Opens eb_mnt_showconfirm modally with the message as its content. A close callback is
     * registered only when both a callback id and a plugin are given, so the checks above, which
     * pass nulls, get none.
     */
    public static void showConfirm(IFormView view, String message, String closeCallBackId, IFormPlugin formPlugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("title", PurposeTypeEnum.OPERATION.getDesc().loadKDString());
        formShowParameter.setCustomParam("content", message);
        formShowParameter.setFormId("eb_mnt_showconfirm");

        if(closeCallBackId != null && formPlugin != null){
            formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackId));
        }

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }

    /**
     * Loads the plan that matches the model, the given status and the operation purpose; callers
     * treat a null result as "no such plan".
     */
    private static DynamicObject queryModelExecutePlanByStatus(@NotNull Long model, PlanStatusEnum planStatusEnum) {
        QFilter qFilter = new QFilter("model", "=", model);
        qFilter.and("status", "=", planStatusEnum.getIndex());
        qFilter.and("purpose", "=", PurposeTypeEnum.OPERATION.getValue());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mnt_executeplan",
                "id,announcementcontent.title,announcementcontent.content,announcementcontent.starttime",
                new QFilter[]{qFilter});
        return dynamicObject;
    }

    /**
     * Reads only the mode from the cached model row. Unlike the check above, it shows no prompt
     * and has no model-manager bypass.
     */
    public static boolean isAdminMode(Long modelId) {
        if (IDUtils.isNotNull(modelId)) {
            DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "currentmode");
            if (modelObj != null) {
                return CurrentModeEnum.ADMIN.getIndex().equals(modelObj.getString("currentmode"));
            }
        }
        return false;
    }

    public static void checkAdminModeBeforeItemClick(BeforeItemClickEvent evt, Long modelId, IFormView formView) {
        checkAdminModeBeforeItemClick(evt, modelId, formView, null);
    }

    /**
     * Items whose key is in ignoreKeys are never blocked. A missing model id, view or event leaves
     * the event untouched.
     */
    public static void checkAdminModeBeforeItemClick(BeforeItemClickEvent evt, Long modelId, IFormView formView, Set<String> ignoreKeys) {
        if (IDUtils.isNotNull(modelId) && formView != null && evt != null) {
            if(ignoreKeys != null && ignoreKeys.contains(evt.getItemKey())){
                return;
            }
            if (checkAdminModeNeedResult(modelId, formView)) {
                evt.setCancel(true);
            }
        }
    }

    public static void checkAdminModeBeforeClick(BeforeClickEvent evt, Long modelId, IFormView formView) {
        checkAdminModeBeforeClick(evt, modelId, formView, null);
    }

    public static void checkAdminModeBeforeClick(BeforeClickEvent evt, Long modelId, IFormView formView, Set<String> ignoreKeys) {
        if (IDUtils.isNotNull(modelId) && formView != null && evt != null) {
            // The event source is cast to Control to read its key, which happens only when
            // ignoreKeys is non-null.
            if(ignoreKeys != null && ignoreKeys.contains(((Control) evt.getSource()).getKey())){
                return;
            }
            if (checkAdminModeNeedResult(modelId, formView)) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * Only the title's length is checked. A locale value longer than 200 characters shows an error
     * and returns false; a null title passes.
     */
    public static boolean checkTitleAndContentLength(@NotNull IFormView formView, @NotNull IDataModel model) {
        Object title = model.getValue("title");
        if (title != null) {
            OrmLocaleValue titleLocal = (OrmLocaleValue) title;
            if (titleLocal.getLocaleValue().length() > 200) {
                formView.showErrorNotification(ResManager.loadKDString("公告主题长度不允许超过200字符。", "AnnouncementPlugin_4",
                        "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }
}

/*
 * Checks a user's function permission on dimension members and runs operations as action objects,
 * logging their timing. memberPermCheck admits model administrators and action keys that map to no
 * permission; any other key needs a dimension permission for the current dimension, member and
 * view. The executeAction overloads chain together. The key form asks the subclass's getAction for
 * an action, sets its key and parameters, and wraps the run in a LogStats. That run either calls
 * doAction directly or calls beforeAction first and then decides whether to run. afterAction
 * always follows doAction.
 */
package kd.epm.eb.formplugin.dimension;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.dimensionEnums.MemberFunctionPermEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.jetbrains.annotations.NotNull;

/**
 * description：公共权限
 **/

public abstract class AbstractDimFormPlugin extends MainSubAbstractFormPlugin {
    public static final Log log = LogFactory.getLog(AbstractDimFormPlugin.class);
    /**
     * Page-cache key for the admin check; only the value "1" is ever stored under it.
     */
    protected static final String CACHE_MODEL_ADMIN = "isModelAdmin";

    /**
     * 成员权限验证
     *
     * @param actionKey 操作标识
     * @param dimInfo   数据上下文对象
     * @return 是否有权限
     */
    protected boolean memberPermCheck(String actionKey, @NotNull DimManagerInfo dimInfo) {
        // Administrators skip the per-function check, so they are never shown the tip below.
        if (isModelAdmin(dimInfo)) {
            return true;
        }

        MemberFunctionPermEnum memberPermEnum = MemberFunctionPermEnum.getMemberPermEnum(actionKey);
        // Action keys with no matching permission entry are allowed rather than refused.
        if (memberPermEnum == null) {
            return true;
        }

        if (!checkDimPermission(memberPermEnum.getFunctionKey(),
                dimInfo.getDimension().getNumber(),
                dimInfo.getMember().getNumber(),
                dimInfo.getViewId())) {
            // The tip names the refused function, and false tells the caller to stop the action.
            getView().showTipNotification(ResManager.loadResFormat("您没有%1成员的功能权限。",
                    "DimensionManagerList_56", "epm-eb-formplugin", memberPermEnum.getFunctionName()));
            return false;
        }

        return true;
    }

    protected boolean isModelAdmin(@NotNull DimManagerInfo dimInfo) {
        String cache = this.getPageCache().get(CACHE_MODEL_ADMIN);
        if (cache != null) {
            return "1".equals(cache);
        }

        // Only a positive answer is cached, so for a non-admin user every call repeats this
        // permission lookup.
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), dimInfo.getModel().getId());
        if (admin) {
            this.getPageCache().put(CACHE_MODEL_ADMIN, "1");
        }
        return admin;
    }

    @Override
    protected abstract DimManagerInfo getDimManagerInfo();

    /**
     * 全局执行
     *
     * @param actionKey
     * @param actionParams
     */
    protected void executeAction(@NotNull String actionKey, boolean hasDoAction, Object... actionParams) {
        IAction action = getAction(actionKey, this.getDimManagerInfo());
        // An unknown key makes this call do nothing, and nothing is logged.
        if (action == null) {
            return;
        }

        action.setActionKey(actionKey);
        action.setActionParams(actionParams);


        this.executeAction(action,hasDoAction);
    }

    protected void executeAction(@NotNull IAction action, boolean hasDoAction) {

        LogStats stats = new LogStats("budget-log : ");
        stats.add("begin-"+action.getActionKey());
        action.setStats(stats);

        try {
            // When hasDoAction is true, beforeAction is skipped and the action runs at once.
            if (hasDoAction) {
                executeAction(action);
            } else {
                action.beforeAction();

                // After beforeAction, the action runs here only when it is not waiting on a
                // callback and it reports itself ready. Otherwise the caller is expected to
                // trigger doAction later.
                if (!action.isCallBack() && action.isBeforeAction()) {
                    executeAction(action);
                }
            }
        }finally {
            // The end mark and the log line are written even when the action throws.
            stats.addInfo("end-"+action.getActionKey());
            log.info(stats.toString());

        }

    }

    protected void executeAction(@NotNull String actionKey) {
        this.executeAction(actionKey, false);
    }

    protected void executeAction(@NotNull IAction action) {
        try {
            action.doAction();
        } finally {
            // afterAction runs even when doAction throws, so cleanup in it is not skipped.
            action.afterAction();
        }
    }

    /**
     * 通过actionKey获取Action
     *
     * @param actionKey
     * @return
     */
    protected abstract IAction getAction(String actionKey, DimManagerInfo dimInfo);
}

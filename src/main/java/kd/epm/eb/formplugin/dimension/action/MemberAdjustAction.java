/*
 * Opens the entity adjustment form for a dimension as a modal dialog, after gating it on three
 * checks. beforeAction runs the inherited checks, then requires root permission on the model for
 * the current user, rejects models whose main/sub level is above zero, and takes a modify mutex on
 * the dimension. Each failed check shows a tip and clears the before-action flag. doAction then
 * opens the form built by getShowParameter, whose close callback hands control back to the owning
 * plugin.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 组织调整
 */
public class MemberAdjustAction extends MemberPermAction {
    public MemberAdjustAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // 检查是否有体系管理员权限
        Long modelId = getDimInfo().getModelId();
        // None of the three checks returns early, so each failing one shows its own tip, and the
        // mutex is still requested after an earlier check has failed.
        if (!ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), modelId)) {
            getView().showTipNotification(ResManager.loadKDString("当前用户无体系管理员权限，不允许组织调整业务操作。", "MemberAdjustAction_0", "epm-eb-formplugin"), 1500);
            setBeforeAction(false);
        }

        // 主子模型检查
        if (BgmdMainSubControlHelper.getInstance().queryLevel(modelId) > 0) {
            getView().showTipNotification(ResManager.loadKDString("当前体系进行过主子体系业务操作，不能进行组织调整业务操作。", "MemberAdjustAction_1", "epm-eb-formplugin"), 1500);
            setBeforeAction(false);
        }
        // 互斥
        boolean isMutexLocked = MutexHelper.require("epm_dimension", IDUtils.toString(getDimInfo().getDimension().getId()),
                "modify", new StringBuilder());
        if (!isMutexLocked) {
            getView().showTipNotification(ResManager.loadKDString("其他用户正在执行该操作，请等待。", "MemberAdjustAction_2", "epm-eb-formplugin"), 2000);
            setBeforeAction(false);
        }
    }

    @Override
    protected boolean verifyPerm() {
        return false;
    }

    @Override
    public void doAction() {
        super.doAction();
        // An exception while opening the form is logged and its message shown as a tip instead of
        // propagating.
        try {
            this.getView().showForm(getShowParameter());
        } catch (Exception ex) {
            log.error("memberAdjust-error:", ex);
            this.getView().showTipNotification(ex.getMessage());
        }

    }

    protected FormShowParameter getShowParameter() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_entityadjust");
        // The generated id makes the page id distinct on every open, giving epm_entityadjust_
        // followed by the new id.
        showParameter.setPageId(showParameter.getFormId() + "_" + DBServiceHelper.genStringId());
        showParameter.setCustomParam("model", getDimInfo().getModel().getId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimension().getId());
        showParameter.setCustomParam("dimensionNumber", getDimInfo().getDimension().getNumber());
        showParameter.setCustomParam("dimensionName", getDimInfo().getDimension().getName());
        showParameter.setCustomParam("viewId", getDimInfo().getViewId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // When the modal closes, the plugin receives the close event under the key
        // refreshMemberCloseBack.
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "refreshMemberCloseBack"));
        return showParameter;
    }


}

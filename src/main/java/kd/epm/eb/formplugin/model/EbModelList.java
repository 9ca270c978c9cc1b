/*
 * Runs the toolbar actions of a model list: a data-query shortcut for one selected model, an
 * upgrade flow for one or more selected models, and a manual rollback. The upgrade flow first
 * checks that the user can manage every selected model. It then picks exactly one branch from the
 * state reported by the upgrade helpers: show progress when locked, warn when already upgraded,
 * re-confirm after a failed upgrade, roll back before re-confirming, start a background
 * pre-upgrade, or confirm when old-style models are selected. The confirm and check forms are
 * chained through close callbacks, and a "success" return from the check refreshes the list.
 */
package kd.epm.eb.formplugin.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.epm.eb.business.ebupgrades.utils.UpgradeProgressUtil;
import kd.epm.eb.business.ebupgrades.utils.UpgradesHelper;
import kd.epm.eb.business.ebupgrades.utils.UpgradesRecordHelper;
import kd.epm.eb.business.ebupgrades.utils.UpgradesServiceImpl;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class EbModelList extends BgmdModelList {

    /**
     * Calls super first, then dispatches on the clicked item key; keys that match no branch are
     * left to the base list.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_cleardata".equals(key)
            ) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Zero rows and several rows both stop here, because only one model id is passed to
            // the data-query form.
            if (selectedRows.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EbModelList_0", "epm-eb-formplugin"));
                return;
            }
            ListSelectedRow listSelectedRow = selectedRows.get(0);

            // The row's primary key is the model id and is cast straight to Long.
            Long modelId = (Long) listSelectedRow.getPrimaryKeyValue();
            // 当前用户须为所选体系的管理员
            if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
                // Reached when the id is missing from the user's limited model list; the row name
                // fills the %1 slot of the message.
                getView().showTipNotification(
                    ResManager.loadResFormat("当前用户不是体系“%1”的管理员，不能进行数据查询。", "EbModelList_4", "epm-eb-formplugin", listSelectedRow.getName()));
                return;
            }
            // 打开数据查询页面
            openEpmClearData(modelId);
        } else if ("upgrade".equals(key)) {
            upgradeModel();
        } else if ("testrollback".equals(key)) {
            // Needs no selected row; the boolean result only chooses between the success notice
            // and the "nothing to roll back" tip.
            boolean success = UpgradeProgressUtil.rollBack();
            if (success) {
                getView().showSuccessNotification(ResManager.loadKDString("回滚成功", "EbModelList_13", "epm-eb-formplugin"));
            } else {
                getView().showTipNotification(ResManager.loadKDString("无可回滚数据", "EbModelList_14", "epm-eb-formplugin"));
            }
        }
    }

    // 升级操作
    private void upgradeModel() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Unlike the data query, any number of rows above zero is accepted.
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EbModelList_0", "epm-eb-formplugin"));
            return;
        }
        List<Long> needUpgradeModel = new ArrayList<>(16);
        List<Long> oldEbModelList = new ArrayList<>(16);
        UserUtils.getUserId();
        // The set of model ids the user may manage; a single selected id outside it aborts the
        // whole upgrade before any model is queued.
        Set<Long> modelIds = ModelUtil.getModelIds(getView(), true);
        for (ListSelectedRow selectedRow : selectedRows) {
            Long modelId = (Long) selectedRow.getPrimaryKeyValue();
            if (!modelIds.contains(modelId)) {
                getView().showTipNotification(ResManager.loadKDString("当前用户非所有待升级体系的管理员，无法执行升级。", "EbModelList_12",
                        "epm-eb-formplugin"));
                return;
            }
            needUpgradeModel.add(modelId);
            // 判断老数据
            boolean oldEbModel = ModelServiceHelper.isOldEbModel(modelId);
            if (oldEbModel) {
                oldEbModelList.add(modelId);
            }
        }

        // 是否上锁，升级中
        if (UpgradesHelper.isUpLocked()) {
            // A held lock means an upgrade is already running, so progress is shown instead of
            // starting another.
            showUpgradeProgress();
        } else {
            // 是否重复升级
            boolean reUpgradeTest = UpgradeProgressUtil.reUpgradeTest(needUpgradeModel);
            // The else-if chain runs only the first matching state, so a selection that is already
            // upgraded gets this warning even if a failure state is also recorded.
            if (reUpgradeTest) {
                getView().showTipNotification(
                        ResManager.loadKDString("当前数据中心费用预算体系已升级。", "EbModelList_5", "epm-eb-formplugin"));
            } else if (UpgradeProgressUtil.upgradeFailed()) { // 打开提示,重新升级
                openUpgradeConfirm(needUpgradeModel);
            } else if (UpgradeProgressUtil.upgradeRollFailed()) { // 自动回滚-回滚成功则重新升级,回滚失败则提示报错
                // After a failed rollback, a new rollback is tried first; the confirm form opens
                // only if it succeeds.
                boolean success = UpgradeProgressUtil.rollBack();
                if (success) {
                    openUpgradeConfirm(needUpgradeModel);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("自动回滚失败。", "EbModelList_6", "epm-eb-formplugin"));
                }
            } else if (UpgradeProgressUtil.doPreUpgrades(needUpgradeModel)) { // 需要执行预升级

                // 异步执行预升级
                EBThreadPoolExecutor.executeOnce(() -> UpgradesServiceImpl.getInstance().doPreUpgrades(UpgradesRecordHelper.getMainRecordNew(null)),"doPreUpgrades");

                // The pre-upgrade is handed to the thread pool as a one-off task, so the progress
                // form opens without waiting for it.
                showUpgradeProgress();
            } else if (CollectionUtils.isNotEmpty(oldEbModelList)) {// 打开升级提示页面
                // Reached only when no earlier state applies; if none of the selected models is
                // old-style, the message below reports that there is nothing to upgrade.
                openUpgradeConfirm(needUpgradeModel);
            } else {
                getView().showMessage(
                        ResManager.loadKDString("当前数据中心中没有需要升级的费用预算体系。", "EbModelList_7", "epm-eb-formplugin"));
            }
        }
    }

    // 打开升级确认页面
    private void openUpgradeConfirm(List<Long> needUpgradeModel) {
        // The lock is checked again when the form is about to open, so the confirm form is not
        // shown while an upgrade holds it.
        boolean upLocked = UpgradesHelper.isUpLocked();
        if (upLocked) {
            showUpgradeProgress();
            return;
        }

        Map<String, Object> params = new HashMap<>(16);
        // The id list travels as a Base64 string; showUpgradeCheck decodes the confirm form's
        // return value the same way.
        params.put("modelIds", SerializationUtils.serializeToBase64(needUpgradeModel));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_upgradeconfirm");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("费用预算升级提示", "EbModelList_8", "epm-eb-formplugin"));
        OpenStyle openStyle = parameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        // The "upgradeConfirm" action id routes this form's close to showUpgradeCheck in
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "upgradeConfirm");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    // 数据查询
    private void openEpmClearData(Object primaryKeyValue) {
        FormShowParameter formShow = new FormShowParameter();
        // New-style forms use a different target form and a different parameter key ("MODELID"
        // instead of "model") for the same id.
        if (isNewEbForm()) {
            formShow.setFormId("epm_dataanalyse");
            formShow.setCustomParam("MODELID", primaryKeyValue);
        } else {
            formShow.setFormId("epm_olapdataclear");
            formShow.setCustomParam("model", primaryKeyValue);
        }
        formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShow.setCaption(ResManager.loadKDString("数据查询", "EbModelList_3", "epm-eb-formplugin"));
        this.getView().showForm(formShow);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only two action ids are handled; closing the progress form ("ebModelUpgrade") does
        // nothing beyond super.
        if (actionId.equals("upgradeConfirm")) {
            showUpgradeCheck(e);
        } else if ("showUpgradeCheck".equals(actionId)) {
            // 检查关闭
            Object returnData = e.getReturnData();
            // Only the exact string "success" triggers a refresh; null or any other value leaves
            // the list as it is.
            boolean success = Objects.equals("success", returnData);
            if (success) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    private void showUpgradeCheck(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // An empty return means the confirm form closed without passing models on, so no check
        // form opens.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }

        // The return value is read as a Base64-serialized List<Long>; an empty list also opens
        // nothing.
        List<Long> models = (List<Long>) SerializationUtils.deSerializeFromBase64((String) returnData);
        if (CollectionUtils.isNotEmpty(models)) {
            doShowUpgradeCheck(models);
        }
    }

    private void doShowUpgradeCheck(List<Long> models) {
        // 打开升级检查页面
        Map<String, Object> params = new HashMap<>(16);
        params.put("modelIds", SerializationUtils.serializeToBase64(models));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_upgradecheck");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("费用预算升级检查", "EbModelList_9", "epm-eb-formplugin"));
        OpenStyle openStyle = parameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        // Its close comes back as "showUpgradeCheck" and may refresh the list.
        CloseCallBack closeCallBack = new CloseCallBack(this, "showUpgradeCheck");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    private void showUpgradeProgress() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_upgradeprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("费用预算升级", "EbModelList_10", "epm-eb-formplugin"));
        showParameter.setCustomParam("msg", ResManager.loadKDString("费用预算升级正在进行中。", "EbModelList_11", "epm-eb-formplugin"));
        // No closedCallBack branch handles "ebModelUpgrade".
        CloseCallBack closeCallBack = new CloseCallBack(this, "ebModelUpgrade");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        boolean newEbForm = this.isNewEbForm();
        if (newEbForm) {
            // Hides the upgrade and rollback buttons on new-style forms, so those items are only
            // clickable on old-style forms.
            getView().setVisible(false, "upgrade", "testrollback");
        }
    }
}

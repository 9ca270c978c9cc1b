/*
 * Base for general form plugins. It wires the same setView, pre-open, bind and click hooks as the
 * other bases, passing control clicks, toolbar items and operations through upgrade interception
 * and permission checks. Hyperlink clicks also get a permission item check. The model id is read
 * from the page cache, and a dimension-member check reports whether the current user may see a
 * given member. Root permission on the model short-circuits both permission paths. Logging
 * overloads tag entries with the app id and entity name, and teardown removes three cache
 * contexts.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.ebupgrades.utils.UpgradeHandler;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.template.cache.TemplateCache;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin
        implements EBPermission, EBLicense, EbMembPerm, HyperLinkClickListener, CommonMethod, UpgradeHandler, BeforeF7SelectListener, AfterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        addMemberF7AfterSelListener();
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        setBgMarkOnSetView(formView);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //打开界面时间埋点
        super.preOpenForm(e);
        setOpenPageTime(e);
        ebPreOpen(e);
        // checkViewPermPreOpen runs last, after ebPreOpen.
        checkViewPermPreOpen(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setBgMarkBeforeBindData();
        setBgDefaultField();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only controls are checked, upgrade interception first, both keyed by the control key.
        if (evt.getSource() instanceof Control) {
            upgradeIntercept(this.getView(), ((Control) evt.getSource()).getKey());
            checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        upgradeIntercept(this.getView(), evt.getItemKey());
        checkPermission(this.getView(), evt.getItemKey());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            // Operations are checked by operation type only.
            checkPermission(this.getView(), ((FormOperate) args.getSource()).getType());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        Long userId = this.getUserId();
        Long modelId = this.getModelId();
        // The item check uses the current user, the cached model id, the app's metadata id and the
        // form's entity id against a fixed permission item key. A result of 0 denies the click
        // unless the user holds root permission on the model, and any other result lets the click
        // through.
        int is = this.checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), this.getView().getEntityId(), "4715a0df000000ac");
        if (is == 0) {
            if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                return;
            } else {
                // Throwing stops the hyperlink click from proceeding and carries the no-permission
                // message.
                throw new KDBizException(ResManager.loadKDString("你没有此操作权限。", "AbstractFormPlugin_3", "epm-eb-formplugin"));
            }
        }

    }

    /**
     * 子类可重写，检测当前版本是否有模型
     */
    public boolean isCheckModel() {
        return true;
    }

    public Long getModelId() {
        // The id is stored as text under model. A missing or empty entry yields 0, "123" yields
        // 123L, and a non-numeric value throws NumberFormatException.
        String modelId = getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.valueOf(modelId);
    }


    public String getBizAppId() {
        return getBizAppId4BGRP();
    }

    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }


    @Deprecated
    public void writeLog(String opName, String opDescription) {
        String bizAppId = getBizAppId();
        if (null != bizAppId) {
            // Nothing is logged when no app id resolves.
            OperationLogUtil.log(bizAppId, getBizEntityNumber(), opName, opDescription);
        }
    }

    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription) {
        // The short overloads pass a null word key and null description arguments to the full
        // forms.
        this.writeLog(null, opKey, opName, opDescription, null);
    }

    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, boolean status) {
        this.writeLog(null, opKey, opName, opDescription, null, status);
    }

    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs);
    }

    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs, boolean status) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs, status);
    }

    /**
     * 维度选择框只选择有权限的成员
     *
     * @param operate
     * @param dimNum
     * @param memberNum
     * @param viewId
     */

    public boolean checkDimPermission(String operate, String dimNum, String memberNum, Long viewId) {

        // Root permission on the model returns true without loading member numbers. Otherwise the
        // member is shown only if it is in the manager-type permitted set for the dimension and
        // view. For example, member M01 is hidden when that set is null or lacks it.
        boolean show = true;
        if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), getModelId())) {
            return show;
        }
        Set<String> membNumbers = DimMembPermHelper.getPermMembNumbers(dimNum, getModelId(), 0L, viewId, DimMembPermType.MANAGER, true);
        show = null != membNumbers && membNumbers.contains(memberNum);
        return show;
    }

    @Override
    public void destory() {
        super.destory();
        // The cache contexts are removed only after the platform teardown has run.
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
        TemplateCache.remove();
    }

    protected <T> T getFormCustomParam(String settingid) {
        // The type is inferred from the caller's target. A stored value of another type fails with
        // ClassCastException where the caller assigns it.
        return this.getView().getFormShowParameter().getCustomParam(settingid);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {}

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {}

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Every F7 selection is passed to dealMemberF7CloseCallback, so overrides should call
        // super to keep that handling.
        dealMemberF7CloseCallback(afterF7SelectEvent);
    }
}

/*
 * Applies the module's license, view and permission checks to a report form across its lifecycle.
 * preOpenForm runs the pre-open checks; each control click, toolbar item click and form operation
 * is then checked by its key or type. A hyperlink click needs either a function permission or root
 * permission on the model. The model ID comes from the page cache, and destroy removes the model
 * and member property caches.
 */
package kd.epm.eb.formplugin.executeanalyse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.jetbrains.annotations.NotNull;

public class ReportFormPlugin extends AbstractReportFormPlugin implements EBPermission, EBLicense, EbMembPerm,
        HyperLinkClickListener, CommonMethod {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The base pre-open step and the module's own pre-open step both run before the view
        // permission check.
        ebPreOpen(e);
        checkViewPermPreOpen(e);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // 权限校验
        if (evt.getSource() instanceof Control) {
            // Only sources that are Controls are checked, by their key; any other source goes on
            // unchecked.
            checkPermission(getView(), ((Control) evt.getSource()).getKey());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // 权限校验
        checkPermission(this.getView(), evt.getItemKey());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 权限校验
        if (args.getSource() instanceof FormOperate) {
            // Operations are checked by their type rather than their key, so every operation of
            // one type shares one permission rule.
            checkPermission(getView(), ((FormOperate) args.getSource()).getType());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        Long userId = getUserId();
        Long modelId = getModelId();
        // The app's internal ID is looked up from the business app ID through the metadata cache.
        // A result of 0 means no function permission; any other value lets the click go on.
        int hasPerm = checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(getBizAppId()).getId(),
                getView().getEntityId(), "4715a0df000000ac");
        // 无功能权限时，拥有体系根节点权限的用户放行
        if(hasPerm == 0 ){
            // A user with root permission on the model is let through even without the function
            // permission.
            if (MemberPermHelper.ifUserHasRootPermByModel(userId,modelId)) {
                return;
            }
            // Throwing here ends the click handling and shows the localized no-permission message.
            throw new KDBizException(ResManager.loadKDString("你没有此操作权限。", "AbstractFormPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    public boolean isCheckModel() {
        return true;
    }

    public Long getModelId() {
        // The ID is held as text in the page cache: a missing or empty value gives 0, and "12345"
        // gives 12345L.
        String modelId = getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        } else {
            return Long.valueOf(modelId);
        }
    }

    public String getBizAppId() {
        return getBizAppId4BGRP();
    }

    public String getBizEntityNumber() {
        // The data model's entity name serves as the entity number for log entries.
        return this.getModel().getDataEntityType().getName();
    }

    public void ignoreSpecialPermCheck(FormShowParameter formShowParameter) {
        formShowParameter.setCustomParam("isHasRight", true);
    }

    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription) {
        // The shorter overloads pass a null word key and null description arguments to the full
        // form.
        writeLog(null, opKey, opName, opDescription, null);
    }

    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, boolean status) {
        writeLog(null, opKey, opName, opDescription, null, status);
    }

    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs);
    }

    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs, boolean status) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs,status);
    }

    @Override
    public void destory() {
        super.destory();
        // Both caches are cleared after the base teardown.
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }


    public <T> T getFormCustomParam(String settingid) {
        // The cast is unchecked, so T is set by the caller and a wrong type only fails where the
        // result is used.
        return (T) getView().getFormShowParameter().getCustomParam(settingid);
    }
}

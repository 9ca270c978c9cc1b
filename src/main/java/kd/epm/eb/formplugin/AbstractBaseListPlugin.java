/*
 * Supplies the shared base for list plugins in this module. It hooks the platform form lifecycle
 * to run the setBgMark hooks, record the page-open time and run ebPreOpen. Clicks on controls,
 * toolbar items and form operations pass through an upgrade interception and a permission check
 * before the platform acts on them. Subclasses must supply a model id, and the logging helpers tag
 * each entry with the business app id and the bound entity name. On teardown it calls remove() on
 * three cache contexts, and the F7 listener methods are empty hooks for subclasses to fill.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.ebupgrades.utils.UpgradeHandler;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.spread.template.cache.TemplateCache;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractBaseListPlugin extends AbstractBasePlugIn implements EBPermission,
        EBLicense, CommonMethod, UpgradeHandler, BeforeF7SelectListener, AfterF7SelectListener {

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        // Runs after super.setView, so the hook is given the view already attached to this plugin.
        setBgMarkOnSetView(formView);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The open time is recorded before ebPreOpen runs; unlike the two form bases here, no
        // checkViewPermPreOpen step follows.
        setOpenPageTime(e);
        ebPreOpen(e);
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
        // Only controls are checked, and any other event source passes with neither step. Both
        // steps use the control key, and the upgrade interception runs before the permission
        // check.
        if (evt.getSource() instanceof Control) {
            upgradeIntercept(this.getView(), ((Control) evt.getSource()).getKey());
            checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Toolbar items are keyed by item key and go through the same two checks in the same
        // order.
        upgradeIntercept(this.getView(), evt.getItemKey());
        checkPermission(this.getView(), evt.getItemKey());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operations are checked by operation type only, and no upgrade interception runs on this
        // path.
        if (args.getSource() instanceof FormOperate) {
            checkPermission(this.getView(), ((FormOperate) args.getSource()).getType());
        }
    }

    /**
     * 子类可重写，检测当前版本是否有模型
     */
    public boolean isCheckModel() {
        return true;
    }

    /**
     * 依赖模型的子类必须实现此方法
     *
     * @return the model id
     */
    public abstract Long getModelId();

    public String getBizAppId() {
        return getBizAppId4BGRP();
    }

    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }


    @Deprecated
    public void writeLog(String opName, String opDescription) {
        // Logging is skipped when no app id resolves, so nothing is written for a form without
        // one.
        String bizAppId = getBizAppId();
        if (null != bizAppId) {
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDescription);
        }
    }

    @Deprecated
    public void writeSuccessLog(String opName, String objNumber) {
        // The resource text puts objNumber into %1 and opName into %2. For example, number A01
        // with operation save yields the success message naming A01 and save.
        writeLog(opName, ResManager.loadResFormat("编号%1，%2已成功。", "AbstractBaseListPlugin_3", "epm-eb-formplugin", objNumber, opName));
    }

    @Deprecated
    public void writeFailLog(String opName, String objNumber) {
        writeLog(opName, ResManager.loadResFormat("编号%1，%2失败", "AbstractBaseListPlugin_4", "epm-eb-formplugin", objNumber, opName));
    }

    /**
     * The structured overloads pass wordKey, opKey, the multilingual name and description, and
     * opDescArgs straight through, and the status variant adds the outcome flag.
     */
    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs);
    }

    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs, boolean status) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs, status);
    }

    @Override
    public void destory() {
        // The cache contexts are removed only after the platform teardown has run, model context
        // first.
        super.destory();
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
        TemplateCache.remove();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {}

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {}
}

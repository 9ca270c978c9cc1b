/*
 * Base list-page plugin that hooks shared checks and cleanup into the list lifecycle. Each
 * lifecycle override calls super first and then the helpers from the implemented interfaces.
 * Before columns are built, it hides columns. Before data binding, it sets marks and defaults.
 * Before the form opens, it records the open time and checks view permission. Click and
 * toolbar-item events run upgradeIntercept and then checkPermission with the control or item key,
 * operations run checkPermission with their type, and hyperlink clicks check a fixed permission
 * item against the view's entity. Subclasses fill column-hiding hooks and override getModelId and
 * the log context.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ChatEvent;
import kd.bos.mvc.list.ListView;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.ebupgrades.utils.UpgradeHandler;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.template.cache.TemplateCache;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractListPlugin extends  kd.bos.list.plugin.AbstractListPlugin
        implements EBPermission, EBLicense, EbMembPerm, HyperLinkClickListener, CommonMethod, UpgradeHandler,
        BeforeF7SelectListener, AfterF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // Only the member F7 listener is registered here; its after-select events reach
        // afterF7Select, which forwards them to dealMemberF7CloseCallback.
        addMemberF7AfterSelListener();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Runs after super so the columns super has prepared are in the list when hiding filters
        // it.
        hideColums(args);
    }

    /**
     * Gathers keys from both hooks, the second only for new EB forms, then drops every column
     * whose list field key is in the set; e.g. keys {a} over columns a,b leaves only b, and an
     * empty set leaves the list unchanged.
     */
    private void hideColums(BeforeCreateListColumnsArgs args) {
        Set<String> toHideKeys = new HashSet<>(16);
        addColumnKeysToHide(toHideKeys);

        // 新eb的特殊处理的隐藏
        if (isNewEbForm()) {
            addColumnKeysToHide4NewEb(toHideKeys);
        }

        if (notEmpty(toHideKeys)) {
            List<IListColumn> listColumns = args.getListColumns();
            listColumns.removeIf(col->toHideKeys.contains(col.getListFieldKey()));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setBgMarkBeforeBindData();
        setBgDefaultField();
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        setBgMarkOnSetView(formView);
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 设置开启页面的时间
        setOpenPageTime(e);
        // 新EB通用的预处理
        ebPreOpen(e);
        checkViewPermPreOpen(e);
    }

    public BillList getBillListControl() {
        BillList billList = (BillList) this.getControl("billlistap");
        return billList;
    }


    /**
     * 该方法会被系统底层调用实现权限拦截
     * 不要轻易修改，造成权限拦截失败
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Sources that are not a Control skip both the upgrade and permission checks.
        if (evt.getSource() instanceof Control) {
            upgradeIntercept(this.getView(), ((Control) evt.getSource()).getKey());
            checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
    }


    /**
     * 该方法会被系统底层调用实现权限拦截
     * 不要轻易修改，造成权限拦截失败
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        upgradeIntercept(this.getView(), evt.getItemKey());
        checkPermission(this.getView(), evt.getItemKey());
    }

    /**
     * 该方法会被系统底层调用实现权限拦截
     * 不要轻易修改，造成权限拦截失败
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation type string is used as the permission key, the same way control keys are
        // used in beforeClick.
        if (args.getSource() instanceof FormOperate) {
            checkPermission(this.getView(), ((FormOperate) args.getSource()).getType());
        }
    }

    //弹框权限控制，默认给修改权限
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String entityId = this.getView().getEntityId();
        //先升级拦截
        upgradeIntercept(this.getView(),"");
        // A non-empty special entity replaces the view's entity id for the check below.
        String specialEntity=getBGRPSpecialEntity();
        if(StringUtils.isNotEmpty(specialEntity)){
            entityId = specialEntity; // 特殊值
        }
        int permResult=checkItemPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), entityId, "4715a0df000000ac");
        // A result of 0 is treated as denied, but a user with root permission on the model still
        // passes; otherwise the thrown KDBizException stops the hyperlink action.
        if(permResult==0) {
            if (!MemberPermHelper.ifUserHasRootPermByModel(getUserId(), getModelId()) ){
                throw new KDBizException(ResManager.loadKDString("你没有此操作权限。","AbstractListPlugin_3","epm-eb-formplugin",new Object[0]));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String entityId = this.getView().getEntityId();

        IFormView view = this.getView();
        // For these three generic list entities the entity id is replaced by the list's bill form
        // id, so the permission check targets the bill rather than the list shell.
        if(view instanceof ListView && "bos_list".equals(entityId)){
            entityId = ((ListView) view).getBillFormId();
        }else if(view instanceof ListView && "bos_templatetreelist".equals(entityId)){
            entityId = ((ListView) view).getBillFormId();
        }else if(view instanceof ListView && "bgc_recipientmapboslist".equals(entityId)){
            entityId = ((ListView) view).getBillFormId();
        }

        //先升级拦截
        upgradeIntercept(this.getView(),"");
        String specialEntity=getBGRPSpecialEntity();
        if(StringUtils.isNotEmpty(specialEntity)){
            entityId = specialEntity; // 特殊值
        }

        // Uses the same permission item id as hyperLinkClick, labelled with the localized "修改"
        // text.
        doEBCheckPermission(entityId, "4715a0df000000ac",
                ResManager.loadKDString("修改","AbstractListPlugin_4","epm-eb-formplugin",new Object[0]));
    }

    /**
     * 是否会校验该模型存在状态
     *
     * @return
     */
    public boolean isCheckModel() {
        return true;
    }
    public Long getModelId() {
        // Returns 0 unless a subclass overrides it; that value is passed into the hyperlink
        // permission checks and the root-permission lookup.
        return 0L;
    }
    public String getBizAppId() {
        return getBizAppId4BGRP();
    }

    public String getBizEntityNumber() {
        // The data entity type name is the entity number every writeLog overload records.
        return this.getModel().getDataEntityType().getName();
    }



    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription ) {
        // The short overloads pass null for wordKey, and the three-argument form also passes null
        // for opDescArgs.
        writeLog( null, opKey, opName, opDescription, null);
    }

    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, boolean status) {
        writeLog(null, opKey, opName, opDescription, null, status);
    }

    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs ) {
        writeLog( null, opKey, opName, opDescription, opDescArgs);
    }

    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs ) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription,opDescArgs);
    }
    public void writeLog(String wordKey, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs, boolean status) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription,opDescArgs, status);
    }

    /**
     * Unlike writeLog, the caller supplies the entity number instead of getBizEntityNumber.
     */
    public void writeLogWithEntityNumber(String entityNumber, String keyWord, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String [] opDescArgs) {
        OperationLogUtil.log(getBizAppId(), entityNumber, keyWord, opKey, opName, opDescription, opDescArgs);
    }

    @Override
    public void destory() {
        super.destory();
        // The three caches are released after super.destory, when the view is torn down.
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
        TemplateCache.remove();
    }


    //-----------------------下面是一些通用方法定义

    protected  <T> T getFormCustomParam(String key){
        // Unchecked cast: a parameter of another type only fails with ClassCastException where the
        // caller assigns it to T.
        return (T)this.getView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * Hook for subclasses; keys added here are removed from the list columns in hideColums.
     */
    protected void addColumnKeysToHide(Set<String> colsToHide) {
    }

    protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
    }

    @Override
    public void chat(ChatEvent e) {
        // Every chat event is cancelled for lists using this base.
        e.setCancel(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        dealMemberF7CloseCallback(afterF7SelectEvent);
    }

}

/*
 * Base for form plugins that need member F7 support. It registers the member F7 after-select
 * listener and runs the same setView, pre-open and bind hooks as the list base, plus
 * checkViewPermPreOpen on open. Control clicks, toolbar items and operations pass through upgrade
 * interception and permission checks. Helpers read the id chosen in a header or entry F7 field,
 * append list filters to an F7 before it opens, and read a page-level F7 id; both readers return 0
 * when nothing is selected. After an F7 selection the member callback is handled, and on teardown
 * three cache contexts are removed.
 */
package kd.epm.eb.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.ebupgrades.utils.UpgradeHandler;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractBasePlugin;
import kd.epm.eb.spread.template.cache.TemplateCache;

public abstract class AbstractBasePlugin extends MainSubAbstractBasePlugin implements EBPermission, EBLicense, EbMembPerm, CommonMethod, UpgradeHandler, BeforeF7SelectListener, AfterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Runs after the parent's registration, so the member F7 after-select handling is added
        // alongside whatever the parent registers.
        addMemberF7AfterSelListener();
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        setBgMarkOnSetView(formView);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        setOpenPageTime(e);
        ebPreOpen(e);
        // checkViewPermPreOpen runs last, after the open time is recorded and ebPreOpen has run.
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
        // Only controls get the upgrade interception and permission check, keyed by the control
        // key. Other sources pass unchecked.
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
            // Operations are checked by operation type only, with no upgrade interception.
            checkPermission(this.getView(), ((FormOperate) args.getSource()).getType());
        }
    }

    /**
     * 子类可重写，检测当前版本是否有模型
     */
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getModelId() {
        // Returns 0, so subclasses that do not override it report no model.
        return 0L;
    }


    public String getBizAppId() {
        return getBizAppId4BGRP();
    }

    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }


    public void writeLog(String wordKey, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs);
    }

    public void writeLog(String wordKey, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs, boolean status) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs, status);
    }

    /**
     * 读取F7字段ID值
     *
     * @param e
     * @param field F7字段名或F7字段所在的单据体字段名+"."+F7字段名
     */
    public Long getF7FilterId(BeforeF7SelectEvent e, String field) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // A dotted path such as entryentity.member is split on the literal dot. Only the first two
        // segments are used: the first names an entry collection and the second names the F7 field
        // inside it.
        if (field.contains(".")) {
            String[] split = field.split("\\.");
            // Each collection property of the entity is compared with the entry name. If none
            // matches, no tip is shown and the method falls through to return 0.
            for (ICollectionProperty collectionProperty : dataEntity.getDynamicObjectType().getProperties().getCollectionProperties(false)) {
                if (split[0].equals(collectionProperty.getName())) {
                    DynamicObjectCollection entryField = dataEntity.getDynamicObjectCollection(collectionProperty.getName());
                    DynamicProperty property = entryField.getDynamicObjectType().getProperty(split[1]);
                    if (null != property) {
                        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(split[0]);
                        // The row comes from the event. For row 2 of entryentity.member, the id of
                        // the member chosen in that row is returned.
                        DynamicObject dynamicObject = dynamicObjectCollection.get(e.getRow());
                        if (null != dynamicObject.get(split[1])) {
                            return dynamicObject.getDynamicObject(split[1]).getLong("id");//指定行的成员
                        } else {
                            // When the row's F7 is empty, the user is told to choose that field
                            // first and the F7 is cancelled. The loop then carries on, and the
                            // method ends by returning 0.
                            this.getView().showTipNotification(ResManager.loadResFormat("请先选择%1", "AbstractBasePlugin_3", "epm-eb-formplugin", property.getDisplayName().toString()));
                            e.setCancel(true);
                        }
                    } else {
                        // An entry type that lacks the named field gets a tip naming the full
                        // path, and the F7 is cancelled.
                        this.getView().showTipNotification(ResManager.loadResFormat("不包含字段%1，请检查", "AbstractBasePlugin_4", "epm-eb-formplugin", field));
                        e.setCancel(true);
                    }
                }
            }
        } else {
            // Without a dot, the name is looked up as a header field on the entity itself. The
            // same empty-value and missing-field tips and cancellation apply.
            DynamicProperty property = dataEntity.getDynamicObjectType().getProperty(field);
            if (null != property) {
                Object o = dataEntity.get(property.getName());
                if (null != o) {
                    // The value is cast to DynamicObject, so the field must hold a reference
                    // object.
                    DynamicObject dynamicObject = (DynamicObject) o;
                    return dynamicObject.getLong("id");
                } else {
                    this.getView().showTipNotification(ResManager.loadResFormat("请先选择%1", "AbstractBasePlugin_3", "epm-eb-formplugin",
                            property.getDisplayName().toString()));
                    e.setCancel(true);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadResFormat("不包含字段%1，请检查", "AbstractBasePlugin_4", "epm-eb-formplugin", field));
                e.setCancel(true);
            }
        }
        // A return of 0 covers both a cancelled event and an unmatched entry name, so the return
        // value alone does not tell these cases apart.
        return 0L;
    }

    /**
     * F7添加前置条件
     * @param e
     * @param qFilter
     */
    public void addF7Filter(BeforeF7SelectEvent e, QFilter qFilter) {
        // Wraps the single filter in a list and defers to addF7Filters.
        addF7Filters(e, Lists.newArrayList(qFilter));
    }

    /**
     * F7添加前置条件
     * @param e
     * @param filters
     */
    public void addF7Filters(BeforeF7SelectEvent e, List<QFilter> filters) {
        // A null event is ignored, and no filters are applied.
        if (e == null) {
            return;
        }
        // The cast assumes the F7 opens a list. Any other show parameter type throws
        // ClassCastException.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();

        // When the F7 has no filters yet, a new list is created. Existing filters are kept and the
        // new ones are appended, so one existing filter plus two passed gives three.
        if (qFilters == null) {
            qFilters = new ArrayList<QFilter>(16);
        }
        if (filters != null) {
            qFilters.addAll(filters);
        }

        // The combined list goes into a fresh ListFilterParameter whose second argument is null,
        // and this replaces the previous parameter.
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));

        // The approved and used display flags are turned off for every F7 set up through this
        // method.
        showParameter.setShowApproved(false);
        showParameter.setShowUsed(false);

        // NewF7Utils.dealSelectRows runs last, receiving the show parameter with the filters and
        // flags already set.
        NewF7Utils.dealSelectRows(showParameter, e);
    }

    /**
     * 返回page级别F7的id
     * @param f7Key
     */
    public Long getPageF7Id(String f7Key) {
        Long f7Id = 0L;
        // An empty field gives 0 rather than null. A non-null value is cast to DynamicObject and
        // its id read.
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue(f7Key);
        if (dynamicObject != null) {
            f7Id = dynamicObject.getLong("id");
        }
        return f7Id;
    }

    @Override
    public void destory() {
        // The cache contexts are removed only after the parent teardown has run.
        super.destory();
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
        TemplateCache.remove();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {}

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {}

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Every F7 selection on a form using this base is passed to dealMemberF7CloseCallback. A
        // subclass override that skips super loses that handling.
        dealMemberF7CloseCallback(afterF7SelectEvent);
    }
}

/*
 * Edit-form plugin for one RPA entity reference, a row that ties an organization member of the
 * model's entity dimension to an enterprise code, name and report type within one integration
 * configuration. The model, integration and business-model ids come from custom parameters on the
 * form's show parameter. The organization is picked through a member F7 that hides organizations
 * already used in the integration, and the picked member's view is stored with it. Saving is
 * blocked until the required fields are filled and neither the organization nor the code plus
 * report type repeats within that integration.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class RpaEntityRefEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    /**
     * 组织维度
     */
    private static final String ENTITY = "entity";
    /**
     * 组织维度成员的视图
     */
    private static final String VIEW = "view";
    /**
     * Action id that links the F7's close callback back to the entity field in closedCallBack.
     */
    private static final String CLOSE_CALLBACK_ENTITY = "entityCloseCallback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit businessModel = this.getView().getControl(ENTITY);
        businessModel.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (ENTITY.equals(key)) {
            //过滤掉已经存在的组织成员
            List<Long> entityIds = RpaEntityRefDao.getInstance().getEntityIds(this.getIntegrationId());
            DynamicObject entity = (DynamicObject) this.getModel().getValue(ENTITY);
            if(null!=entity){
                // Keeps the current row's own organization selectable. A long argument boxes to
                // Long, so remove drops that value rather than an element at an index.
                entityIds.remove(entity.getLong("id"));
            }
            // 过滤组织成员
            QFilter qf = new QFilter("model", "=", this.getModelId());
            qf.and(new QFilter("id", "not in",entityIds));
            // Opens a single-select F7 on the entity dimension with the root not selectable,
            // limited to this model and to unused organizations.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(this.getModelId(),
                    NewF7Utils.getDimension(getModelId(), SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
            f7Param.setCanSelectRoot(false);
            f7Param.addCustomFilter(qf);
            f7Param.setBusModelId(this.getBizModelId());

            DynamicObject view = (DynamicObject) this.getModel().getValue(VIEW);
            if(view != null) {
                f7Param.setViewId(view.getLong("id"));
            } else {
                // If no view is chosen yet, the default entity view for the business model is used
                // and written back to the view field, so the next open finds it there.
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
                Long defaultViewID = modelCache.getViewByBusModelAndDimNumber(this.getBizModelId(), SysDimensionEnum.Entity.getNumber());
                f7Param.setViewId(defaultViewID);
                this.getModel().setValue(VIEW, defaultViewID);
            }
            f7Param.setEnableView(true);
            NewF7Utils.openF7(e, f7Param, new CloseCallBack(this, CLOSE_CALLBACK_ENTITY));
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        Object id =  this.getModel().getValue("id");
        DynamicObject data = RpaEntityRefDao.getInstance().load(IDUtils.toLong(id));
        // When RpaSchemeDao's check returns true for the loaded record, the organization field is
        // disabled so it cannot be changed.
        if(RpaSchemeDao.getInstance().checkEntityByRpaSchemeRef(new DynamicObject[]{data})){
            this.getView().setEnable(Boolean.FALSE, ENTITY);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.beforeBindData(e);
        // The model and integration ids are written after binding, so every row carries the
        // context it was opened with.
        this.getModel().setValue("model", this.getModelId());
        this.getModel().setValue("rpainte",this.getIntegrationId());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        // Custom parameter id of the row being edited; it is passed into both duplicate checks.
        Long id = (Long)this.getView().getFormShowParameter().getCustomParam("id");
        // The save checks run in this order and stop at the first failure, which shows a tip and
        // cancels: code filled, name filled for the current locale, organization chosen,
        // organization unique, then code plus report type unique.
        if ("save".equals(opType)) {
            String number = (String) this.getModel().getValue("number");
            if(StringUtils.isEmpty(number)){
                this.getView().showTipNotification(ResManager.loadKDString("请填写企业代码。","RpaEntityRefEditPlugin_1","epm-eb-formplugin"), 5000);
                args.setCancel(true);
                return;
            }
            OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
           if (StringUtils.isEmpty(name.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入企业名称。", "RpaEntityRefEditPlugin_2", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
            if(null==entity){
                this.getView().showTipNotification(ResManager.loadKDString("请选择组织。","RpaEntityRefEditPlugin_5","epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }
            if(RpaEntityRefDao.getInstance().entityNumberIsExists(id,entity.getLong("id"), this.getIntegrationId())){
                this.getView().showTipNotification(ResManager.loadKDString("组织重复，请修改。","RpaEntityRefEditPlugin_6","epm-eb-formplugin"), 5000);
                args.setCancel(true);
                return;
            }
            String reportType = (String)this.getModel().getValue("reporttype");
            if(RpaEntityRefDao.getInstance().numberIsExists(id,number,reportType, this.getIntegrationId())){
                this.getView().showTipNotification(ResManager.loadKDString("企业代码和报表类型不能重复，请修改。","RpaEntityRefEditPlugin_4","epm-eb-formplugin"), 5000);
                args.setCancel(true);
                return;
            }
        }
        if ("close".equals(opType)) {
            // Clearing the changed flag lets the form close without treating edits as unsaved;
            // beforeClosed does the same for other ways of closing.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSE_CALLBACK_ENTITY.equals(actionId)) {
            if (null != closedCallBackEvent.getReturnData()
                    && closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection members = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // Only a single returned row is applied; an empty or multiple selection leaves
                // both fields unchanged.
                if (members.size() == 1) {
                    for (ListSelectedRow member : members) {
                        Long viewId = IDUtils.toLong(member.getDataMap().get("viewid"));// 维度成员F7选择框的返回值中此时存储了viewid
                        this.getModel().setValue(VIEW, viewId);
                        this.getModel().setValue(ENTITY, member.getPrimaryKeyValue());
                    }
                }
            }
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }
    /**
     * 获取体系Id
     */
    @Override
    public Long getModelId(){
        // The cast requires the caller to have put a Long under KEY_MODEL_ID; if the parameter is
        // missing, the result is null.
        return (Long) (this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    /**
     * 获取集成配置单Id
     */
    private Long getIntegrationId(){
        return (Long) (this.getView().getFormShowParameter().getCustomParam("integrationId"));
    }

    /**
     * 获取业务模型Id
     */
    private Long getBizModelId(){
        return (Long) (this.getView().getFormShowParameter().getCustomParam("bizmodel"));
    }
}

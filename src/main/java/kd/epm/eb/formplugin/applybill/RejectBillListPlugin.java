/*
 * Runs the list page of reject adjustment bills, scoped to one model held in the "model" field.
 * After new data is created, the field is filled from the user's saved selection, and each change
 * saves the new choice and refreshes the list. setFilter limits rows to that model, and a user who
 * is not a model manager sees only bills where they are proposer or creator. Clicking a bill
 * number loads the bill, picks the caption and plugin from its bill type, and opens it in edit or
 * view mode in a new main tab.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Description 驳回调整单列表插件
 */

public class RejectBillListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, HyperLinkClickListener {



    /** model包含的字段key */
    private static final String MODEL_KEY = "model";
    /**
     * Control key of the bill list grid that refreshBillList clears and reloads.
     */
    private static final String BILLLIST_KEY = "billlistap";



    @Override
    public void afterCreateNewData(EventObject e) {
        Long model = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL_KEY, false);
        // If no model can be resolved, only a notification is shown and the field stays empty, so
        // getModelId later yields 0 and setFilter matches model 0.
        if(IDUtils.isNull(model)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "RejectUserEditPlugin_0", "epm-eb-formplugin", new Object[]{}));
            return;
        }
        this.getModel().setValue(MODEL_KEY, model);
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // Only the refresh button is handled here; other toolbar items are left to the superclass.
        if("btn_refresh".equals(itemKey)) {
            refreshBillList();
        }
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String key = e.getProperty().getName();
        if(MODEL_KEY.equals(key)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL_KEY);
            if(model != null) {
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), model.getLong("id"));
            }

            // Refreshes even when the model was cleared, so the list is re-queried through
            // setFilter with model 0.
            refreshBillList();
        }
    }



    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        if (billShowParameter instanceof BaseShowParameter) {
            int statusVal = billShowParameter.getBillStatusValue();
            // 新增状态
            if (statusVal == BillOperationStatus.ADDNEW.getValue()) {
                billShowParameter.setCustomParam("modelId", getModelId());
            }
        }
    }



    private void refreshBillList() {
        BillList billList = (BillList) this.getControl(BILLLIST_KEY);
        // Clearing the selection first means rows selected under the old filter do not stay
        // selected after the reload.
        billList.clearSelection();
        billList.refresh();
    }



    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (StringUtils.equals("billnumber", fieldName)) {//点击单据编码
            // Cancelling stops the list's default open, because the bill is opened below with its
            // own show parameters.
            args.setCancel(true);
            IFormView parentView = (IFormView) getView().getParentView();
            Object objId = getFocusRowPkId();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(objId, "eb_bgapplybill");
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("eb_bgapplybill");
            baseShowParameter.setCustomParam("pkId", objId);
            baseShowParameter.setCustomParam("schemeId", dynamicObject.getLong("applyscheme.id"));
            baseShowParameter.setCustomParam("orgId", dynamicObject.getLong("org.id"));
            baseShowParameter.setCustomParam("modelId", getModelId());
            baseShowParameter.setCustomParam("bill_type", dynamicObject.getString("billtype"));
            baseShowParameter.setCustomParam("billnumber", dynamicObject.getString("billnumber"));

            // 据单据类型来进行区分
            String billtype = dynamicObject.getString("billtype");
            // The stored bill type picks both the tab caption and the custom plugin; a type
            // matching none of the three numbers raises a business exception naming that type.
            if (StringUtils.equals(billtype, ApplyBillType.APPLYREJECT.getNumber())) {
                baseShowParameter.setCaption(ApplyBillType.APPLYREJECT.getName());
                baseShowParameter.addCustPlugin(ApplyBillType.APPLYREJECT.getBillPlugin());
            } else if (StringUtils.equals(billtype, ApplyBillType.COLLECTREJECT.getNumber())) {
                baseShowParameter.setCaption(ApplyBillType.COLLECTREJECT.getName());
                baseShowParameter.addCustPlugin(ApplyBillType.COLLECTREJECT.getBillPlugin());
            } else if (StringUtils.equals(billtype, ApplyBillType.REJECT.getNumber())) {
                baseShowParameter.setCaption(ApplyBillType.REJECT.getName());
                baseShowParameter.addCustPlugin(ApplyBillType.REJECT.getBillPlugin());
            } else {
                throw new KDBizException(ResManager.loadResFormat("此驳回单类型为：%1 不是申报驳回单也不是汇总驳回单。", "", "epm-eb-formplugin", billtype));
            }
            // 设置单据pkId
            baseShowParameter.setPkId(objId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            String bill_status = dynamicObject.getString("billstatus"); // 单据状态
            baseShowParameter.setStatus(OperationStatus.EDIT);
            Long proposer = dynamicObject.getLong("proposer.id");
            Long userId = getUserId();
            long modelId = getModelId();
            // 状态不是C 而且 当前登录人是申报人 或者是管理员就给编辑状态, 否则就给查看状态
            if("C".equals(bill_status) || (!proposer.equals(userId) && !MemberPermHelper.isModelManager(modelId))) {
                baseShowParameter.setStatus(OperationStatus.VIEW);
            } else {
                baseShowParameter.setStatus(OperationStatus.EDIT);
            }

            // Page id is the list page id plus the bill pk, so opening the same bill from this
            // list always yields the same page id.
            baseShowParameter.setPageId(getView().getPageId() + objId.toString());
            // With no parent view the form opens from this list. Otherwise it opens in the parent
            // and sendFormAction pushes the parent's pending actions.
            if(parentView == null) {
                baseShowParameter.setParentPageId(getView().getPageId());
                baseShowParameter.setParentFormId(getView().getEntityId());
                getView().showForm(baseShowParameter);
            } else {
                baseShowParameter.setParentPageId(parentView.getPageId());
                baseShowParameter.setParentFormId(parentView.getEntityId());
                parentView.showForm(baseShowParameter);
                getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();

        long modelId = getModelId();
        // The model condition is always added, so with no model chosen only rows with model 0
        // match.
        qFilters.add(new QFilter("model", "=", modelId));
        Long userId = getUserId();
        if (!MemberPermHelper.isModelManager(modelId)) {// 不是体系管理员，只能看自己的
            // One OR condition: a non-manager sees a bill if they are its proposer or its creator.
            qFilters.add(new QFilter("proposer.id", "=", userId).or("creater.id", "=", userId));
        }
    }

    @Override
    public Long getModelId() {
        // Returns 0L instead of null when no model is chosen, so callers can unbox it to long.
        DynamicObject modelObj = (DynamicObject) getModel().getValue(MODEL_KEY);
        if (modelObj != null) {
            return modelObj.getLong("id");
        }
        return 0L;
    }



    /**
     * Registered as an F7 listener but adds no filtering.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
}

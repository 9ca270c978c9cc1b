/*
 * Drives the list of budget adjustment rules (bgm_adjustrule), scoped to one model chosen in the
 * filter panel. The chosen model id lives in the page cache under KEY_MODEL_ID.
 * filterContainerInit seeds it, a search click overwrites it, and getModelId reads it back for new
 * bills, admin-mode checks and the budget-form dialog. Until a model filter is present, setFilter
 * forces an empty list. Toolbar buttons enable or disable the selected rules. Edit and delete both
 * count the adjust bills that reference the rules, so a rule in use is flagged on edit and blocked
 * from deletion.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

public class AdjustRuleListPlugin extends AbstractListPlugin {

    /**
     * Operation type matched in beforeDoOperation so the reference check runs only before
     * deletion.
     */
    private final static String OP_TYPE_DELETE = "delete";
    private final static String BTN_DISABLE = "btn_disable";
    private final static String BTN_ENABLE = "btn_enable";
    private final static String BTN_BUDGETFORM = "btn_budgetform"; //按表格增行按钮
    /**
     * Page-cache key for the Base64-serialized model combo list, so the epm_model query runs only
     * when the page cache lacks it.
     */
    private static final String MODEL_CACHE = "MODEL_CACHE";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item clicks on the _toolbar_ control so itemClick and beforeItemClick receive
        // the rule toolbar buttons.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Only the common filter column bound to model.name is customised; if the form has none,
        // the method returns and leaves the filter panel untouched.
        List<FilterColumn> filterColumnList = commonFilterColumns.stream().filter(e -> "model.name".equals(e.getFieldName()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(filterColumnList)) {
            return;
        }
        CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumnList.get(0);
        ControlFilters controlFilters = commonFilterColumn.getContext().getControlFilters();

        if (controlFilters != null) {
            // A model.id control filter, when present, seeds the current model before any default
            // is applied, so the fallback block at the end is skipped.
            List<Object> modelFilterList = controlFilters.getFilter("model.id");
            if (CollectionUtils.isNotEmpty(modelFilterList)) {
                String modelIdStr = modelFilterList.get(0).toString();
                if (StringUtils.isNotEmpty(modelIdStr)) {
                    this.getPageCache().put("KEY_MODEL_ID", modelIdStr);
                }
            }
        }

        List<ComboItem> modelList;
        // The combo list is rebuilt only when the page cache lacks it; a cached list is
        // deserialized as is, and adaptBgrp is not run again.
        if (this.getPageCache().get(MODEL_CACHE) != null) {
            modelList = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(MODEL_CACHE));
        } else {
            adaptBgrp();

            List<QFilter> modelQFilters = new ArrayList<>(16);
            // ModelUtil.getModelFilter narrows the query to the models this view may show; each
            // result row becomes a combo item with the model name as caption and the id string as
            // value.
            modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));
            DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model",
                    "id,name", modelQFilters.toArray(new QFilter[]{}), null);

            commonFilterColumn.getComboItems().clear();
            List<ComboItem> comboItems = new ArrayList<>(16);
            col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));

            modelList = comboItems;
            this.getPageCache().put(MODEL_CACHE, SerializationUtils.serializeToBase64(modelList));
        }
        // With no visible model the selector cannot be filled, so the page fails with a business
        // exception instead of showing an empty panel.
        if (modelList == null || modelList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("当前无任何体系。", "AdjustRuleListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

        commonFilterColumn.setComboItems(modelList);
        // The first model is the default unless a remembered choice replaces it below.
        commonFilterColumn.setDefaultValue(modelList.get(0).getValue());

        // Runs only when no model id was seeded from a control filter or an earlier call. It takes
        // the user's last saved model, or else the first combo item, so getModelId has a value
        // once the panel is built.
        if (this.getPageCache().get("KEY_MODEL_ID") == null) {
            Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
            if (IDUtils.isNotNull(modelId)) {
                commonFilterColumn.setDefaultValue(modelId.toString());

                this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
            } else {
                this.getPageCache().put("KEY_MODEL_ID", modelList.get(0).getValue());
            }
        }
    }

    /**
     * 点击查询按钮后记录用户选择的体系
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // The first selected main-org id of the search is used as the model id; it is saved as the
        // user's choice and cached so that later getModelId calls return it.
        Long modelId = (Long) args.getSearchClickEvent().getSelectMainOrgIds().get(0);

        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "AdjustRuleListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }

        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);

        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 控制数据一开始不加载，必须选择体系之后才查询
        boolean hasModel = false;
        List<QFilter> filters = e.getMergeQFilters();
        for (QFilter filter : filters) {
            // Scans the merged filters, which include the panel's, for any condition on the model
            // property.
            if (filter != null && filter.getProperty().equals("model")) {
                hasModel = true;
                break;
            }
        }
        if (!hasModel) {
            // Adding model = 0 keeps the list empty; the condition goes into getQFilters, not into
            // the merged list that was scanned.
            e.getQFilters().add(new QFilter("model", "=", 0L));
        }
    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter showParameter = e.getParameter();
        // For a new rule, a model id of 0 means none is chosen, so opening is cancelled. Otherwise
        // the model is passed in, and isUsed is false because a new rule has no referencing bills.
        if (showParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            //新增
            long modelId = getModelId();
            if (modelId == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "AdjustRuleListPlugin_2", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                showParameter.setCustomParam("model", getModelId());
                showParameter.setCustomParam("isUsed", false);
            }
        } else if (showParameter.getStatus().equals(OperationStatus.EDIT)) {
            //修改
            Long pkId = (Long) showParameter.getPkId();
            Set<Long> pkIds = new HashSet<>(1);
            pkIds.add(pkId);
            boolean isUsed = this.isAdjustRuleUsed(pkIds);
            showParameter.setCustomParam("isUsed", isUsed);
        }
    }

    @Override
    public Long getModelId() {
        // Returns 0 when nothing is cached, which callers treat as no model chosen; a cached
        // string is parsed with Long.valueOf.
        String strModelId = (String) getPageCache().get("KEY_MODEL_ID");
        Long modelId = 0L;
        if (StringUtils.isNotEmpty(strModelId)) {
            modelId = Long.valueOf(strModelId);
        }
        return modelId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        // The disable and enable buttons share updateRuleState and differ only in the state value;
        // unknown keys reach the default case and do nothing.
        switch (operationKey) {
            // 禁用
            case BTN_DISABLE:
                updateRuleState("0");
                break;

            // 启用
            case BTN_ENABLE:
                updateRuleState("1");
                break;
            // 按表格增行设置
            case BTN_BUDGETFORM:
                setBudgetFormRule();
                break;
            default:
                break;
        }
    }

    private void updateRuleState(String value) {
        // Applies one state to every row selected in billlistap. The rules are loaded with the
        // full bgm_adjustrule type, changed, and saved in one call. The selection is then cleared
        // and the list refreshed so the grid shows the new state.
        BillList billList = this.getControl("billlistap");
        Object[] pkArray = billList.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkArray,
                BusinessDataServiceHelper.newDynamicObject("bgm_adjustrule").getDynamicObjectType());
        // 收集单据编号用于写日志
        StringBuilder billNos = new StringBuilder();

        for (DynamicObject billObj : bills) {
            // 禁用状态设置为“0”，启用状态为“1”
            billObj.set("rulestate", value);
            billNos.append(billObj.getString("billno")).append(";");
        }
        // Bill numbers are joined with ';' and the last separator is removed, e.g. rules R1 and R2
        // give "R1;R2"; with no selected rows the string stays empty.
        if (billNos.length() > 0) {
            billNos.deleteCharAt(billNos.length() - 1);
        }
        SaveServiceHelper.save(bills);
        billList.clearSelection();
        billList.refresh();

        String opKey;
        MultiLangEnumBridge opNameBridge;
        MultiLangEnumBridge opDescBridge;

        // Any value other than "0" is logged as enable.
        if ("0".equals(value)) {
            opKey = "disable";
            opNameBridge = new MultiLangEnumBridge("禁用", "AdjustRuleListPlugin_4", "epm-eb-formplugin");
            opDescBridge = new MultiLangEnumBridge("调整规则：%1$s已禁用。", "AdjustRuleListPlugin_6", "epm-eb-formplugin");
        } else {
            opKey = "enable";
            opNameBridge = new MultiLangEnumBridge("启用", "AdjustRuleListPlugin_5", "epm-eb-formplugin");
            opDescBridge = new MultiLangEnumBridge("调整规则：%1$s已启用。", "AdjustRuleListPlugin_7", "epm-eb-formplugin");
        }

        // The joined bill numbers fill the %1$s placeholder of the log description.
        OperationLogUtil.log(this.getBizAppId(), "bgm_adjustrule", "",
                opKey, opNameBridge, opDescBridge, new String[]{billNos.toString()});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opType = formOperate.getType();
        ListSelectedRowCollection rows = args.getListSelectedData();
        // Only delete operations are checked; null rows are skipped and the primary keys go into a
        // set, so a duplicate counts once.
        if (OP_TYPE_DELETE.equals(opType)) {
            Set<Long> pkIds = new HashSet<>(rows.size());
            for (ListSelectedRow selectedRow : rows) {
                if (selectedRow == null) {
                    continue;
                }
                Long pkId = (Long) selectedRow.getPrimaryKeyValue();
                pkIds.add(pkId);
            }
            // 判断选中的规则有没有被调整单引用
            if (this.isAdjustRuleUsed(pkIds)) {
                this.getView().showErrorNotification(ResManager.loadKDString("选中的规则中包含已被引用的调整规则，不允许删除。", "AdjustRuleListPlugin_3", "epm-eb-formplugin", new Object[0]));

                // Cancelling stops the whole delete, including any selected rules that are not
                // referenced.
                args.setCancel(true);
            }
        }
    }

    private boolean isAdjustRuleUsed(Set<Long> pkIds) {
        // Counts the adjust bills in t_eb_adjustbill whose fadjustrule is one of the given ids,
        // using the epm route.
        StringBuilder countSql = new StringBuilder("select count(1) count from t_eb_adjustbill where fadjustrule in(");

        // Adds one placeholder per id, then turns the trailing comma into the closing parenthesis,
        // so three ids give in(?,?,?).
        for (int i = 0; i < pkIds.size(); i++) {
            countSql.append('?').append(',');
        }
        countSql.setCharAt(countSql.length() - 1, ')');

        int count = 0;

        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet ds = DB.queryDataSet(this.getClass().getName() + "isAdjustRuleUsed",
                DBRoute.of("epm"), countSql.toString(), pkIds.toArray())) {
            // The count query yields one row; the loop keeps the last count read, and count stays
            // 0 if no row comes back.
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                count = row.getInteger("count");
            }
        }

        return count > 0;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Only the new EB form drops the bizmodel.name column before the list is built; other
        // forms keep every column.
        if (isNewEbForm()) {
            //删除业务模型列
            List<IListColumn> listColumns = args.getListColumns();
            List<IListColumn> collect = listColumns.stream().filter(e -> !"bizmodel.name".equals(e.getListFieldKey()))
                    .collect(Collectors.toList());
            args.setListColumns(collect);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // After the base handling, the admin-mode utility receives the event, the current model id
        // and a set holding btn_exit.
        super.beforeItemClick(evt);
        //管理员或者管理专家模式 控制操作
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("btn_exit"));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        // 管理员或者管理专家模式下 主键列不可点击
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
            // Cancelling before the super call means the base hyperlink handling never runs in
            // this mode.
            evt.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(evt);
    }

    /**
     * 在BGRP应用下打开且未指定app_special时，将其设为BGRP并缓存页面参数。
     */
    private void adaptBgrp() {
        IFormView view = this.getView();
        String appId = view.getFormShowParameter().getAppId();
        Object specialApp = view.getFormShowParameter().getCustomParam("app_special");
        // Both conditions must hold: the app is BGRP and app_special is not yet set, so an
        // existing value is never overwritten; cacheFormShowParameter keeps the change for the
        // page.
        if (ApplicationTypeEnum.BGRP.getAppnum().equals(appId) && specialApp == null) {
            view.getFormShowParameter().setCustomParam("app_special", ApplicationTypeEnum.BGRP.getAppnum());
            view.cacheFormShowParameter();
        }
    }

    protected void setBudgetFormRule() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bgm_adjustrule_budgetform");
        // The dialog is modal and receives the current model id; its close comes back to
        // closedCallBack under callback_budget_form_rule.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_budget_form_rule"));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("callback_budget_form_rule".equals(actionId)) {
            Object returnData = event.getReturnData();
            // Only a return value whose string is "success" is logged and announced; closing the
            // dialog any other way does nothing here.
            if (returnData != null && "success".equals(returnData.toString())) {
                MultiLangEnumBridge opName = new MultiLangEnumBridge("按表增行设置", "AdjustRuleEditPlugin_15", "epm-eb-formplugin");
                // The model name for the log text comes from the model cache for the current model
                // id.
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                String modelName = modelCacheHelper.getModelobj().getName();
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("体系%1$s按表增行设置成功。", "AdjustRuleEditPlugin_16", "epm-eb-formplugin");
                writeLog("update", opName, opDescription, new String[]{modelName});
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。",  "AdjustRuleEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            }
        }
    }
}

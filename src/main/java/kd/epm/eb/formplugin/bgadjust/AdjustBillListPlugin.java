/*
 * Drives the list page of budget adjustment bills. It picks the current model in the filter panel
 * and, for some app kinds, the business model too, then keeps both choices in the page cache under
 * KEY_MODEL_ID and KEY_BUSMODEL_ID. getModelId and getBizModelId read those entries back for every
 * later step. setFilter limits the rows by bill type, model and business model; users who do not
 * manage the model see only bills where they are applier or handler, or that match rebuilt
 * data-permission filters. Submit is split across two hooks: beforeDoOperation validates the
 * bills, drops failing rows and stores counts and errors in the page cache, and afterDoOperation
 * merges them with the operation result into one summary dialog. Import, export, invalidation with
 * confirmation and a workflow-derived next-auditor column complete the page.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.BizProcessStatus;
import kd.epm.eb.business.adjust.validator.AbstractAdjustValidator;
import kd.epm.eb.business.adjust.validator.AdjustBillOpValidator;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;
import kd.epm.eb.formplugin.billimpexp.util.BillImpExpStarFactory;
import kd.epm.eb.formplugin.custominterface.EpmCustomInterface;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Extends the model-aware list base and overrides the hooks that tell it which filter fields hold
 * the model id and the model name.
 */
public class AdjustBillListPlugin
        extends filterContainerModelListPlugin
        implements BeforeF7SelectListener {

    /**
     * Value of the formType custom parameter and of the billtype filter for adjustment bills;
     * getFormType falls back to it for any value other than formType_adjpst.
     */
    private final String formType_adjust = "1";
    /**
     * formType value that selects transfer (adjpst) bills and switches import and export to the
     * adjpst entities.
     */
    private final String formType_adjpst = "2";

    private static Log log = LogFactory.getLog(AdjustBillListPlugin.class);

    /**
     * Cached answer of isCheckOrg; null means not yet decided, and it stays null when no enabled
     * plugin implements EpmCustomInterface, so the lookup then runs again on each call.
     */
    private Boolean isCheckOrg = null;

    @Override
    public void initialize() {
        super.initialize();
    }


    /**
     * 判断是否按组织校验，由列表上启用的自定义插件决定
     */
    private boolean isCheckOrg() {
        // Each enabled list plugin class is instantiated, and any that implements
        // EpmCustomInterface supplies the answer; when several do, the last one in the list wins.
        if (isCheckOrg == null) {
            IFormView formView = getView();
            if (formView == null) {
                // 兜底
                return Boolean.FALSE.booleanValue();
            }
            // The cast assumes a list view; getBillFormId gives the bill entity whose list form
            // config holds the plugin registrations.
            String entityId = ((ListView) formView).getBillFormId();
            FormConfig formConfig = FormMetadataCache.getListFormConfig(entityId);
            if (formConfig != null) {
                List<Plugin> plugins = formConfig.getPlugins();
                // Any failure while creating an instance ends the scan without a message; a value
                // already set by an earlier plugin is kept.
                try {
                    for (Plugin plugin : plugins) {
                        String className = plugin.getClassName();
                        if (className == null || !plugin.isEnabled()) {
                            continue;
                        }
                        Object instance = TypesContainer.createInstance(className);
                        if (instance instanceof EpmCustomInterface) {
                            EpmCustomInterface customInterface = (EpmCustomInterface) instance;
                            isCheckOrg = customInterface.isCheckOrg();
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        // An undecided answer counts as false, which makes isCheckModel return true.
        return isCheckOrg == null ? false : isCheckOrg;
    }

    /**
     * isEB, isBGModel and isBgm all pass the view and the cached model id to AdjustUtil, so their
     * answers depend on KEY_MODEL_ID having been set by filterContainerInit or a search click.
     */
    private boolean isEB() {
        return AdjustUtil.isEB(getView(), getModelId());
    }

    private boolean isBGModel() {
        return AdjustUtil.isBG(getView(), getModelId());
    }


    private boolean isBgm() {
        return AdjustUtil.isBgm(getView(), getModelId());
    }


    /**
     * Builds the model combo of the filter panel and chooses its default, then fills or removes
     * the business model combo for BG-style apps. The model id chosen here goes into the page
     * cache before the other hooks read getModelId.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Only the first column named model.name is used; if there is none the method returns at
        // once and caches no model.
        List<FilterColumn> modelFilterColumns = commonFilterColumns.stream().filter(e -> "model.name".equals(e.getFieldName())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(modelFilterColumns)) {
            return;
        }
        CommonFilterColumn modelFilterColumn = (CommonFilterColumn) modelFilterColumns.get(0);

        // A model id passed in through the control filters takes priority over every other source
        // of the default.
        ControlFilters controlFilters = modelFilterColumn.getContext().getControlFilters();
        if (controlFilters != null) {
            List<Object> modelFilterList = controlFilters.getFilter("model.id");
            if (CollectionUtils.isNotEmpty(modelFilterList)) {
                String modelIdStr = modelFilterList.get(0).toString();
                if (StringUtils.isNotEmpty(modelIdStr)) {
                    //从控件过滤条件中取体系
                    this.getPageCache().put("KEY_MODEL_ID", modelIdStr);
                }
            }
        }

        // isBGModel reads the model id cached just above, so this order matters; for BG models the
        // business model column is dropped.
        if (isBGModel()) {
            commonFilterColumns.removeIf(filterColumn ->
                    "bizmodel.name".equals(filterColumn.getFieldName()));
        }

        // Starts from ModelUtil's model filters for the view; getModelQFilter returns a new list,
        // so clearing it here leaves other callers unaffected.
        List<QFilter> modelQFilters = this.getModelQFilter();

        //按组织校验时，只使用应用的体系过滤条件
        if (isCheckOrg()) {
            modelQFilters.clear();
            modelQFilters.add(ModelUtil.getModelQfilterByApp(getView()));
        }

        // Loads only id and name of the models the filters allow; the map's value order decides
        // which model counts as first for the fallback default.
        Map<Object, DynamicObject> modelMap = BusinessDataServiceHelper.loadFromCache("epm_model", "id,name", modelQFilters.toArray(new QFilter[0]));

        List<ComboItem> modelList = new ArrayList<>(modelMap.size());
        Set<Long> modelIds = new HashSet<>(modelMap.size());
        // The old combo items are cleared before the new list is set, so models from an earlier
        // init do not linger.
        modelFilterColumn.getComboItems().clear();
        modelMap.values().forEach(e -> {
            modelIds.add(e.getLong("id"));
            modelList.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id")));
        });
        if (CollectionUtils.isNotEmpty(modelList)) {
            modelFilterColumn.setComboItems(modelList);
            //首先取缓存中的体系，否则取第一个体系
            if (StringUtils.isNotEmpty(getPageCache().get("KEY_MODEL_ID"))) {
                modelFilterColumn.setDefaultValue(getPageCache().get("KEY_MODEL_ID"));
            } else {
                modelFilterColumn.setDefaultValue(modelList.get(0).getValue());
            }


            //cache中获取不到，   需要从user_select中取出默认值
            if (getPageCache().get("KEY_MODEL_ID") == null) {
                Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
                if (IDUtils.isNotNull(modelId) && modelIds.contains(modelId)) {
                    modelFilterColumn.setDefaultValue(modelId.toString());
                    getPageCache().put("KEY_MODEL_ID", modelId.toString());

                } else {
                    getPageCache().put("KEY_MODEL_ID", modelList.get(0).getValue());
                }
            }

            // At this point one of the branches above has stored a model id, so the cached entry
            // is not empty.
            Long modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));

            boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(this.getView());

            // Business models are resolved only for Bgm, BG models or the special BGRP app; other
            // apps leave KEY_BUSMODEL_ID as it was.
            if (modelId != 0 && (isBgm() || isBGModel() || specialBGRPApp)) {

                // Business models of the chosen model sorted by createdate descending, so index 0
                // is the newest.
                DynamicObjectCollection bizModelList = QueryServiceHelper.query("eb_businessmodel", "id, name, number", new QFilter[]{new QFilter("model.id", "=", modelId)}, "createdate desc");

                // With no business model, neither the combo nor KEY_BUSMODEL_ID is changed.
                if (bizModelList.isEmpty()) {
                    return;
                }

                boolean newEbModel = NewEbAppUtil.isNewEbModel(modelId);

                // For a new-EB model outside Bgm the user gets no business model choice: the
                // newest one is cached directly.
                if (!isBgm() && newEbModel) {//默认取第一个业务模型
                    DynamicObject bizModel = bizModelList.get(0);
                    long bizModelId = bizModel.getLong("id");
                    this.getPageCache().put("KEY_BUSMODEL_ID", Long.toString(bizModelId));

                    //特殊BGRP应用只需要体系过滤条件，不需要业务模型
                    if (specialBGRPApp) {
                        commonFilterColumns.removeIf(filterColumn ->
                                "bizmodel.name".equals(filterColumn.getFieldName()));
                    }
                } else {

                    List<FilterColumn> bizModelFilterColumns = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("bizmodel.name")).collect(Collectors.toList());
                    CommonFilterColumn bizModelFilterColumn = (CommonFilterColumn) bizModelFilterColumns.get(0);
                    bizModelFilterColumn.getComboItems().clear();

                    // The user's saved business model for this model wins over the newest one, but
                    // only if it is among the loaded ids.
                    Long userSelectModelBizModelId = UserSelectUtils.getUserSelectBusinessModelId(this.getView(), getModelId());
                    String bizModelId = "";
                    Set<Long> bizModelIds = new HashSet<>(bizModelList.size());
                    List<ComboItem> bizModelComboItems = new ArrayList<>(16);

                    bizModelList.forEach(dynamicObject -> {
                        bizModelIds.add(dynamicObject.getLong("id"));
                        bizModelComboItems.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("id")));
                    });
                    // bizModelList was checked as non-empty above, so the newest id is always
                    // picked as the starting default.
                    if (!bizModelComboItems.isEmpty()) {
                        bizModelId = bizModelComboItems.get(0).getValue();
                    }

                    // Example: loaded ids 7 (newest) and 5; a saved choice of 5 gives default 5,
                    // while a saved choice of 9 gives default 7.
                    if (IDUtils.isNotNull(userSelectModelBizModelId) && bizModelIds.contains(userSelectModelBizModelId)) {
                        bizModelId = String.valueOf(userSelectModelBizModelId);
                    }

                    bizModelFilterColumn.setDefaultValue(bizModelId);
                    bizModelFilterColumn.setComboItems(bizModelComboItems);
                    // This cached id is what getBizModelId later returns for list filtering, new
                    // bills, import and export.
                    this.getPageCache().put("KEY_BUSMODEL_ID", bizModelId);

                }
            }
        } else {
            // Reached when the model filters yield no model at all; opening the page then fails
            // with this message.
            throw new KDBizException(ResManager.loadKDString("当前无任何体系。", "AdjustRuleListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * The base class's model check is switched off exactly when org-based checking is on.
     */
    @Override
    public boolean isCheckModel() {
        return !isCheckOrg();
    }

    /**
     * Returns a new mutable list on each call, so callers may clear or extend it.
     */
    private List<QFilter> getModelQFilter() {
        List<QFilter> modelQFilters = new ArrayList<>(16);
        modelQFilters.addAll(ModelUtil.getModelFilter(getView()));
        return modelQFilters;
    }


    /**
     * Records a changed model or business model both in the user's saved selections and in the
     * page cache, so later hooks filter by it.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        super.filterContainerSearchClick(args);

        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();

        if (currentCommonFilter != null) {
            // When the map is non-null it is expected to carry FieldName and Value lists; only the
            // first entry of each is read.
            if ("model.id".equals(currentCommonFilter.get("FieldName").get(0))) {

                Long modelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                // KEY_BUSMODEL_ID is left as it was when only the model changes.
                this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
            } else if ("bizmodel.id".equals(currentCommonFilter.get("FieldName").get(0))) {
                Long bizModelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
                UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), this.getModelId(), bizModelId);
                // The raw filter value is cached as text, while the saved user selection receives
                // its Long form.
                this.getPageCache().put("KEY_BUSMODEL_ID", String.valueOf(currentCommonFilter.get("Value").get(0)));
            }
        }
    }

    /**
     * Maps the model filter to the filters tied to it: billstatus always, and bizmodel.id for Bgm
     * or for the special BGRP app on a model that is not new-EB.
     */
    @Override
    protected Map<String, List<String>> getResetContainerFilterMap() {
        List<String> modelFilterList = new ArrayList<>(16);
        if (isBgm() || (NewEbAppUtil.isSpecialBGRPApp(this.getView()) && !NewEbAppUtil.isNewEbModel(getModelId()))) {
            modelFilterList.add("bizmodel.id");
        }
        modelFilterList.add("billstatus");

        Map<String, List<String>> resetContainerFilterMap = new HashMap<>(16);

        resetContainerFilterMap.put("model.id", modelFilterList);

        return resetContainerFilterMap;
    }

    /**
     * Narrows F7 lookups in the filter panel: business models to the cached model, and models to
     * the same filters filterContainerInit uses.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

        String fieldName = args.getFieldName();

        if ("bizmodel.id".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("model.id", "=", IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"))));
        } else if ("model.id".equals(fieldName)) {
            // The app_special custom parameter of this list is passed on to the model picker.
            Object specialApp = this.getView().getFormShowParameter().getCustomParam("app_special");
            if (specialApp != null) {
                args.addCustomParam("app_special", specialApp);
            }

            List<QFilter> modelQFilter = this.getModelQFilter();
            //按组织校验时，只使用应用的体系过滤条件
            if (isCheckOrg()) {
                modelQFilter.clear();
                //清除系统条件
                getPageCache().put("noNeedDefaultQFilter", "true");
                modelQFilter.add(ModelUtil.getModelQfilterByApp(getView()));
            }
            args.getQfilters().addAll(modelQFilter);
        }

    }


    /**
     * Passes the cached model and business model to a new bill form and cancels opening it when
     * either one is missing.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {

        BillShowParameter showParameter = e.getParameter();

        boolean specialBG_RPApp = NewEbAppUtil.isSpecialBGRPApp(this.getView());

        long modelId = getModelId();

        if (showParameter.getStatus().equals(OperationStatus.ADDNEW)) {

            // A zero id means no model is cached, since getModelId returns 0 for an empty entry.
            if (modelId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AdjustBillListPlugin_17", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                showParameter.setCustomParam("model", getModelId());

                if (isBgm() || isBGModel() || specialBG_RPApp) {
                    long bizModelId = getBizModelId();
                    if (bizModelId == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "AdjustBillListPlugin_18", "epm-eb-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    showParameter.setCustomParam("bizmodel", getBizModelId());

                    // With exactly one selected row, that bill's applier is loaded and passed to
                    // the new bill; with zero or several selected rows no applier is passed.
                    BillList billlistap = this.getControl("billlistap");
                    ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
                    if (selectedRows.size() == 1) {
                        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                        // The bill is fetched from cache by the selected primary key against the
                        // entity of the form being opened.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, showParameter.getFormId());
                        Long applier = dynamicObject.getLong("applier.id");
                        showParameter.setCustomParam("applier", String.valueOf(applier));
                    }
                }
            }
        }


    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Sends toolbar clicks to itemClick and beforeItemClick.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // EB 移除预算周期，BG 移除预算年度
        String hiddenKey = this.isBgm() || this.isBGModel() || NewEbAppUtil.isSpecialBGRPApp(this.getView()) ? "year.name" : "budgetperiods.name";
        // Columns are removed through the iterator so the list can be changed while it is scanned;
        // every column whose key matches is removed.
        List<IListColumn> columns = args.getListColumns();
        Iterator<IListColumn> iterator = columns.iterator();
        while (iterator.hasNext()) {
            IListColumn column = iterator.next();
            if (hiddenKey.equals(column.getListFieldKey())) {
                iterator.remove();
            }
        }
        args.setListColumns(columns);
    }

    /**
     * Adds the bill type, model and, for Bgm, business model conditions, then replaces the
     * framework's data-permission filters with a user-based condition unless the user manages the
     * model.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        //多体系设置
        Long modelId = getModelId();
        // getFormType yields either formType_adjpst or formType_adjust, so the list shows one bill
        // type at a time.
        QFilter qBillType = new QFilter("billtype", "=", getFormType());
        e.getQFilters().add(qBillType);
        // With no model cached, this filters on model id 0.
        QFilter qModelAndBuilder = new QFilter("model.id", "=", modelId);
        e.getQFilters().add(qModelAndBuilder);
        //设置业务模型过滤条件
        if (isBgm()) {
            QFilter qBizModel = new QFilter("bizmodel.id", "=", getBizModelId());
            e.getQFilters().add(qBizModel);
        }
        // 获取数据权限
        List<QFilter> dataPermQFilters = e.getDataPermQFilters();
        // 清除数据权限
        e.setDataPermQFilters(new ArrayList<>(16));
        // 是否具备管理权
        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser(ModelUtil.queryApp(this.getView()));
        // Users who manage the model get no row restriction at all, because the data-permission
        // list was cleared just above.
        if (!manageModelIds.contains(modelId)){
            // 获取当前用户id
            Long userId = UserUtils.getUserId();
            // A non-manager sees bills where they are applier or handler, widened below by any
            // bill that matches the rebuilt permission filters.
            QFilter user = new QFilter("applier.id", "=", userId).or("handler.id", "=", userId);

            if (dataPermQFilters != null) {
                log.info("AdjustBillListPlugin_preDataPermFilter: " + dataPermQFilters);
                QFilter qFilter = null;
                for (QFilter dataPermQFilter : dataPermQFilters) {
                    if (dataPermQFilter == null) {
                        continue;
                    }

                    // Each non-null permission filter is rebuilt from its main condition and its
                    // nested conditions with their own AND/OR joins, and the rebuilt filters are
                    // joined with AND.
                    QFilter permFilter = new QFilter(dataPermQFilter.getProperty(), dataPermQFilter.getCP(), dataPermQFilter.getValue());

                    List<QFilter.QFilterNest> qFilterNestList = dataPermQFilter.getNests(true);
                    for (QFilter.QFilterNest qFilterNest : qFilterNestList) {
                        // Nested conditions on model are skipped because the model is already
                        // fixed by the model.id condition added above.
                        String property = qFilterNest.getFilter().getProperty();
                        // 排除单据体系字段
                        if ("model".equals(property)) {
                            continue;
                        }
                        // Nests are chained in their listed order with their own join; example:
                        // main condition org in (1,2), an AND nest dept=3 and an OR nest creator=9
                        // are applied as and(dept=3), then or(creator=9).
                        if (qFilterNest.isAnd()){
                            permFilter.and(qFilterNest.getFilter());
                        } else {
                            permFilter.or(qFilterNest.getFilter());
                        }
                    }
                    if (qFilter == null) {
                        qFilter = permFilter;
                    } else {
                        qFilter.and(permFilter);
                    }
                }
                // The permission filters are OR-ed in, so they widen the applier/handler condition
                // rather than narrow it.
                user.or(qFilter);
                log.info("AdjustBillListPlugin_setFilter: " + user);
            }
            e.getQFilters().add(user);
        }
    }

    /**
     * Import and export both refuse to run until a model is cached.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String operationKey = evt.getItemKey();

        switch (operationKey) {
            case "btn_import":
                // getModelId returns 0 when KEY_MODEL_ID is empty, so this catches a page with no
                // model chosen.
                if (Long.valueOf(0L).equals(getModelId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AnalyzeListSet_34", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                importBill();
                break;
            case "btn_export":
                if (Long.valueOf(0L).equals(getModelId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AnalyzeListSet_34", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                exportBill();
                break;
        }
    }

    /**
     * Checks copy, submit and invalid before they run; submit does its own validation here and
     * passes its results to afterDoOperation through the page cache.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String opType = op.getType();

        ListSelectedRowCollection rows = args.getListSelectedData();

        // Copy works on one bill only; with more than one selected row the whole operation is
        // cancelled.
        if (opType.equals("copy")) {
            if (rows.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("不支持批量复制。", "AdjustBillListPlugin_0", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

        //提交
        else if (opType.equals("submit")) {
            // Submit first validates every selected bill. If all fail, the operation is cancelled
            // and the errors are shown; otherwise failing rows are taken out of the selection so
            // that only passing bills reach the submit operation.
            LogStats stats = new LogStats("adjustBillList-submit-log:");
            stats.addInfo("adjustBillList-submit-start.");
            List<Long> rowIds = new ArrayList<>(10);
            for (ListSelectedRow row : rows) {
                // The cast assumes Long primary keys.
                Long id = (Long) row.getPrimaryKeyValue();
                rowIds.add(id);
            }
            boolean isBgm = this.isBgm();
            boolean isEb = this.isEB();
            boolean isBG = this.isBGModel();
            boolean isBgrp = NewEbAppUtil.isSpecialBGRPApp(this.getView());

            // EB bills are loaded from eb_adjustbill; Bgm, BG and special BGRP bills from
            // bgm_adjustbill.
            DynamicObject[] bills = BusinessDataServiceHelper.load(rowIds.toArray(), EntityMetadataCache.getDataEntityType(!isBgm && !isBG && !isBgrp ? "eb_adjustbill" : "bgm_adjustbill"));
            AbstractAdjustValidator instance = AbstractAdjustValidator.getInstance(new AdjustBillOpValidator(isEb), "submit");
            Map<String, String> errorInfos = instance.validateList(isEb, bills);
            stats.add("validateList end.");
            Set<String> passedBillIds = new HashSet<>();
            for (DynamicObject bill : bills) {
                // Errors are keyed by bill number, so a bill passes when its billno has no entry;
                // a null error map lets every bill pass.
                if (errorInfos == null || !errorInfos.containsKey(bill.getString("billno"))) {
                    passedBillIds.add(String.valueOf(bill.getPkValue()));
                }
            }
            int allNum = rows.size();
            if (null != errorInfos && errorInfos.size() > 0) {
                int failNum = errorInfos.size();
                // Example: 5 rows selected with 2 errors gives 3 successes and the 2 failing rows
                // are removed; 3 rows with 3 errors gives 0 successes and submit is cancelled.
                int sussNum = allNum - failNum;
                if (sussNum == 0) {
                    String title = ResManager.loadResFormat("共%1张单据，成功%2条，失败%3条。", "AdjustBillListPlugin_2_repair", "epm-eb-formplugin", new Object[]{allNum, sussNum, failNum});
                    CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(), new ArrayList(errorInfos.values()), ResManager.loadKDString("提交结果", "AdjustBillListPlugin_8", "epm-eb-formplugin", new Object[0]), title, true);
                    args.setCancel(true);
                } else {
                    // Failing rows are removed through the iterator from the operation's selected
                    // data.
                    Iterator<ListSelectedRow> iterator = rows.iterator();
                    while (iterator.hasNext()) {
                        ListSelectedRow row = iterator.next();
                        if (!passedBillIds.contains(String.valueOf(row.getPrimaryKeyValue()))) {
                            iterator.remove();
                        }
                    }
                }
            }
            // 校验通过的单据在提交前处理状态并保存
            Set<Long> passedBillIdLongs = IDUtils.toLongs(passedBillIds);
            // The passed ids are reloaded and each bill is saved on its own; when every bill
            // failed, the passed set is empty and nothing is saved.
            DynamicObject[] passedBills = BusinessDataServiceHelper.load(passedBillIdLongs.toArray(), EntityMetadataCache.getDataEntityType(!isBgm && !isBG && !isBgrp ? "eb_adjustbill" : "bgm_adjustbill"));
            for (DynamicObject adjustBill : passedBills) {
                String billStatus = adjustBill.getString("billstatus");
                if (AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus)) {
                    adjustBill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
                }
                AdjustUtil.fillEntityBailOrg(getModelId(), adjustBill);
                SaveServiceHelper.save(new DynamicObject[]{adjustBill});
            }
            // allNum counts every row selected before filtering, so afterDoOperation reports
            // failures against the original total.
            getPageCache().put("submitRowCount", String.valueOf(allNum));
            // Errors are serialized to Base64 because the page cache holds strings; an empty
            // string marks that there were no errors.
            getPageCache().put("submitErrorInfos", null == errorInfos ? "" : SerializationUtils.serializeToBase64(new ArrayList(errorInfos.values())));
            stats.addInfo("adjustBillList-submit-end.");
            log.info(stats.toString());
        } else if ("invalid".equals(opType)) {
            // Invalid runs in two rounds: the first call shows a confirm and cancels;
            // confirmCallBack then sets invalidNeedConfirm and invokes invalid again, and that
            // second call clears the flag and goes ahead.
            String invalidNeedConfirm = getPageCache().get("invalidNeedConfirm");
            if (StringUtils.isEmpty(invalidNeedConfirm)) {
                this.getView().showConfirm(ResManager.loadKDString("废弃后，记录将无法恢复。确定要废弃该记录吗？",
                        "AdjustBillListPlugin_35",
                        "epm-eb-formplugin",
                        new Object[0]),
                        MessageBoxOptions.YesNo,new ConfirmCallBackListener("invalidConfirm", this));
                args.setCancel(true);
            }else{
                getPageCache().remove("invalidNeedConfirm");
            }
        }
    }


    /**
     * Reads the model id from the page cache; a missing or empty entry yields 0, which callers
     * treat as no model.
     */
    @Override
    public Long getModelId() {

        String strModelId = getPageCache().get("KEY_MODEL_ID");
        Long modelId = 0L;
        if (StringUtils.isNotEmpty(strModelId)) {
            modelId = Long.valueOf(strModelId);
        }
        return modelId;
    }

    /**
     * Works like getModelId but for KEY_BUSMODEL_ID; Long.valueOf throws on a non-numeric cached
     * value.
     */
    public Long getBizModelId() {
        String strBizModelId = getPageCache().get("KEY_BUSMODEL_ID");
        Long bizModelId = 0L;
        if (StringUtils.isNotEmpty(strBizModelId)) {
            bizModelId = Long.valueOf(strBizModelId);
        }
        return bizModelId;
    }

    /**
     * Finishes submit with a summary dialog, refreshes the list after refresh, and clears the
     * handler of bills that were invalidated.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();

        switch (operateKey) {
            case "submit":
                // A missing count counts as 0.
                int submitRowCount = getPageCache().get("submitRowCount") == null ? 0 :
                        Integer.parseInt(getPageCache().get("submitRowCount"));
                String submitInfos = getPageCache().get("submitErrorInfos");
                List<String> submitErrorInfos = kd.epm.eb.common.utils.StringUtils.isEmpty(submitInfos) ?
                        new ArrayList<>(1) :
                        (List<String>) SerializationUtils.deSerializeFromBase64(submitInfos);
                OperationResult result = eventArgs.getOperationResult();
                // Operation errors are appended after the pre-validation errors restored from
                // beforeDoOperation.
                result.getAllErrorInfo().forEach(error -> submitErrorInfos.add(error.getMessage()));

                // 收集校验错误，带上单据编号
                boolean hasError = false;
                if (result.getValidateResult() != null && result.getValidateResult().getValidateErrors() != null) {
                    // billNo maps each selected row's primary key text to its bill number, so
                    // validator messages can be prefixed with that number.
                    Map<String, String> billNo = new HashMap<>(16);
                    if (eventArgs.getSource() instanceof FormOperate) {
                        FormOperate fo = (FormOperate) eventArgs.getSource();
                        if (fo.getListSelectedData() != null) {
                            for (ListSelectedRow row : fo.getListSelectedData()) {
                                billNo.put(String.valueOf(row.getPrimaryKeyValue()), row.getNumber());
                            }
                        }
                    }

                    for (ValidateResult v : result.getValidateResult().getValidateErrors()) {

                        if (v.getAllErrorInfo() == null) {
                            continue;
                        }

                        for (OperateErrorInfo error : v.getAllErrorInfo()) {
                            String number = billNo.get(String.valueOf(error.getPkValue()));
                            // Errors whose primary key is not in the selection are added without a
                            // bill number.
                            if (kd.epm.eb.common.utils.StringUtils.isEmpty(number)) {
                                submitErrorInfos.add(error.getMessage());
                                hasError = true;
                            } else {
                                hasError =true;
                                submitErrorInfos.add(ResManager.loadResFormat("单据（%1）%2", "AdjustBillListPlugin_11_repair", "epm-eb-formplugin", new Object[]{number, error.getMessage()}));
                            }
                        }
                    }
                }

                // A failed result without error entries still contributes its overall message,
                // unless validator errors were already collected.
                if ( !hasError && !result.isSuccess() && result.getAllErrorInfo().isEmpty() && kd.epm.eb.common.utils.StringUtils.isNotEmpty(result.getMessage())) {
                    submitErrorInfos.add(result.getMessage());
                }

                int succCount = result.getSuccessPkIds().size();
                // Example: 5 rows selected, 2 removed by pre-validation, 3 submitted of which 1
                // fails validation, giving succCount 2, failCount 3 and a dialog listing all three
                // messages.
                int failCount = submitRowCount - succCount;
                //展示提交完成后的失败记录页面
                String title = ResManager.loadResFormat("共%1张单据，成功%2条，失败%3条。", "AdjustBillListPlugin_2_repair", "epm-eb-formplugin", new Object[]{submitRowCount, succCount, failCount});

                if (failCount > 0) {
                    // The operation's own message is turned off so that only the summary dialog is
                    // shown.
                    result.setShowMessage(false);
                    CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(),
                            submitErrorInfos, ResManager.loadKDString("提交结果", "AdjustBillListPlugin_8",
                                    "epm-eb-formplugin", new Object[0]), title, true);
                }

                // Removing both keys keeps a later submit from reading stale counts or errors.
                getPageCache().remove("submitRowCount");
                getPageCache().remove("submitErrorInfos");
                break;
            // Refresh clears the import caches here and again inside refreshBill.
            case "refresh":
                clearImportCache();
                refreshBill();
                break;
            case "unsubmit":
                break;
            case "invalid":
                // Every success primary key is handled; it always loads "bgm_adjustbill",
                // whatever the list entity is.
                boolean isSuccess = eventArgs.getOperationResult().getValidateResult().isSuccess();
                if(isSuccess){
                    for (Object o : eventArgs.getOperationResult().getSuccessPkIds()) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(o, "bgm_adjustbill");
                        if (dynamicObject != null) {
                            dynamicObject.set("handler",0L);
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
                break;
        }
    }

    /**
     * Anything other than formType_adjpst, including a missing parameter, yields formType_adjust.
     */
    private String getFormType() {
        String formType = (String) this.getView().getFormShowParameter().getCustomParam("formType");
        if (formType != null && formType.equals(this.formType_adjpst)) {
            return this.formType_adjpst;
        }
        return this.formType_adjust;
    }

    /**
     * Wraps the default data provider so each loaded page gets its workflow next-auditor text
     * filled in before it is shown.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                long t1 = System.currentTimeMillis();

                // Only the current page (start, limit) is enriched, so workflow lookups are
                // bounded by the page size.
                DynamicObjectCollection collection = super.getData(start, limit);
                List<String> pkId = new ArrayList<>(16);
                collection.forEach(v -> pkId.add(String.valueOf(v.getPkValue())));
                if (pkId.size() > 0) {
                    // A failure in the workflow lookup is logged and the page is still returned,
                    // without auditor text.
                    try {
                        setNextAuditor(collection, pkId);
                    } catch (Exception e) {
                        log.info("ErWorkFlowFlexListForOtherPlugin >>>>> 设置审批人时出现异常");
                    }
                }
                long t2 = System.currentTimeMillis();

                log.info("审核人数据加载B 用时： " + (t2 - t1) + "ms");
                return collection;
            }
        });
    }

    /**
     * 设置单据下一步审批人
     */
    private void setNextAuditor(DynamicObjectCollection collection, List<String> pkId) {
        // All rows are looked up in one workflow call, then handlertext is written per row; rows
        // without a workflow status keep their value.
        Map<String, String> auditorsNameMap = getNextAuditor(pkId);
        for (DynamicObject doc : collection) {
            String pkIdTemp = String.valueOf(doc.getPkValue());
            try {
                if (auditorsNameMap.get(pkIdTemp) != null) {
                    doc.set("handlertext", auditorsNameMap.get(pkIdTemp));
                }
            } catch (Exception e) {
                log.info("下一步审批人字段在列表中不存在");
            }
        }
    }

    /**
     * 获取下一步审批人
     */
    private Map<String, String> getNextAuditor(List<String> pkIds) {
        // Builds node name plus participant for each bill id; when a bill has several statuses,
        // the last one in its list overwrites the others. Example: node Review with participant X
        // gives "Review / X", and a blank participant gives just "Review".
        Map<String, String> nodeMap = new HashMap<>();
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
        for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
            String pkid = entry.getKey();
            List<BizProcessStatus> node = entry.getValue();
            node.forEach(e -> {
                String nodeStr = e.getCurrentNodeName();
                String auditor = e.getParticipantName();
                if (auditor != null && !"".equals(auditor.trim())) {
                    nodeStr += " / " + auditor;
                }
                nodeMap.put(pkid, nodeStr);
            });
        }
        return nodeMap;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    /**
     * Required by BeforeF7SelectListener; no F7 handling is done here.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }


    /**
     * 刷新单据
     */
    private void refreshBill() {
        // The selection is cleared before the refresh, so no selected row points at data that may
        // have changed.
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
        clearImportCache();
    }

    /**
     * The import page is opened with this callback id, so closing it invokes refresh, whose
     * afterDoOperation branch clears the import caches and reloads the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("importPage".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 调整单导入
     */
    private void importBill() {
        // Opens the import page with the model, the bill type and, for BG-style apps, the business
        // model, together with the handler class that processes the imported rows.
        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("model", getModelId());

        boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(this.getView());
        String entityKey, entityName;
        // Bgm, BG and special BGRP apps import into bgm entities with the overall-budget handler;
        // all other apps use eb entities with the expense-budget handler. The adjpst form type
        // switches to the transfer entity in both cases.
        if (isBgm() || isBGModel() || specialBGRPApp) {
            entityKey = "bgm_adjustbill";
            entityName = ResManager.loadKDString("全面预算调整单", "AdjustBillListPlugin_28", "epm-eb-formplugin", new Object[0]);

            // Example: a BG model with formType "2" gives entity bgm_adjpstbill under the expense
            // budget transfer name.
            boolean isBGRPBgModel = specialBGRPApp && NewEbAppUtil.isNewEbModel(this.getModelId());//特殊BGRP应用下的新体系
            if(isBGModel() || isBGRPBgModel){
                entityName = ResManager.loadKDString("费用预算调整单", "AdjustBillListPlugin_26", "epm-eb-formplugin", new Object[0]);
            }
            if (this.formType_adjpst.equals(getFormType())) {
                entityKey = "bgm_adjpstbill";
                entityName = ResManager.loadKDString("全面预算调剂单", "AdjustBillListPlugin_29", "epm-eb-formplugin", new Object[0]);
                if(isBGModel() || isBGRPBgModel){
                    entityName = ResManager.loadKDString("费用预算调剂单", "AdjustBillListPlugin_27", "epm-eb-formplugin", new Object[0]);
                }
            }
            paramMap.put("bizmodel", getBizModelId());
            paramMap.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustImportPlugin");
        } else {
            entityKey = "eb_adjustbill";
            entityName = ResManager.loadKDString("费用预算调整单", "AdjustBillListPlugin_26", "epm-eb-formplugin", new Object[0]);
            if (this.formType_adjpst.equals(getFormType())) {
                entityKey = "eb_adjpstbill";
                entityName = ResManager.loadKDString("费用预算调剂单", "AdjustBillListPlugin_27", "epm-eb-formplugin", new Object[0]);
            }
            paramMap.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.bgadjust.impexp.ExpenseBudgetAdjustImportPlugin");
        }
        paramMap.put("billtype", getFormType());
        BillImpExpUtils.openImportPage(getView(), entityKey, entityName, paramMap, callBack);
    }

    /**
     * Chooses the export entity the same way importBill does, without a display name; billlistap
     * is passed as EXPORTBILLLISTKEY with the export handler class.
     */
    private void exportBill() {
        Map<String, Object> params = new HashMap<>(16);

        boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(this.getView());

        String billKey, cusInterface;
        params.put("model", getModelId());
        if (isBgm() || isBGModel() || specialBGRPApp) {
            billKey = "bgm_adjustbill";
            if (this.formType_adjpst.equals(getFormType())) {
                billKey = "bgm_adjpstbill";
            }
            params.put("bizmodel", getBizModelId());
            cusInterface = "kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustExportPlugin";
        } else {
            billKey = "eb_adjustbill";
            if (this.formType_adjpst.equals(getFormType())) {
                billKey = "eb_adjpstbill";
            }
            cusInterface = "kd.epm.eb.formplugin.bgadjust.impexp.ExpenseBudgetAdjustExportPlugin";
        }
        params.put("billtype", getFormType());
        params.put("IMPORTHANDLERCLASSNAME", cusInterface);
        params.put("EXPORTBILLLISTKEY", "billlistap");
        BillExportStart exportStart = BillImpExpStarFactory.getExportStart(billKey, params);
        exportStart.exportData(getView(), params);
    }

    /**
     * The entries are keyed by model id, so only the current model's import batch data is cleared;
     * each entry is reset by storing null.
     */
    private void clearImportCache() {
        long modelId = getModelId();
        // 清除导入批次缓存
        getPageCache().put("header" + modelId, null);
        getPageCache().put("dimInfo" + modelId, null);
        getPageCache().put("bgmheader" + modelId, null);
        getPageCache().put("bgmdimInfo" + modelId, null);
    }

    /**
     * Together with getModelFilterKey, tells the base list plugin which filter fields hold the
     * model id and the model name.
     */
    @Override
    protected String getModelIDFilterKey() {
        return "model.id";
    }

    @Override
    protected String getModelFilterKey() {
        return "model.name";
    }

    @Override
    public String getBGRPSpecialEntity() {
        return null;
    }

    /**
     * Runs the admin-mode check for every toolbar item except btn_close, before the state checks
     * for delete and dump.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // admin mode check
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(), Sets.newHashSet("btn_close"));
        if ("btn_delete".equals(itemKey)) {
            // 只能删除暂存、审核不通过、废弃的单子
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();

            // An empty selection only shows a tip and cancels the click; a row in a state that is
            // not allowed throws instead, which aborts the click with the message.
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。",
                        "AdjustBillListPlugin_32",
                        "epm-eb-formplugin",
                        new Object[0]));
                evt.setCancel(true);
            }else{
                for (ListSelectedRow selectedRow : selectedRows) {
                    String billStatus = selectedRow.getBillStatus();
                    // A single selected row outside states A, D and H blocks the whole delete.
                    if(!"A".equals(billStatus) && !"D".equals(billStatus) && !"H".equals(billStatus)){
                        throw new KDBizException(ResManager.loadKDString("只能删除“暂存”、“审核不通过”、“废弃”的单据。",
                                "AdjustBillListPlugin_33",
                                "epm-eb-formplugin",
                                new Object[0]));
                    }
                }
            }
        }else if("btn_dumped".equals(itemKey)){
            // 只能废弃“暂存”
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();

            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。",
                        "AdjustBillListPlugin_32",
                        "epm-eb-formplugin",
                        new Object[0]));
                evt.setCancel(true);
            }else{
                for (ListSelectedRow selectedRow : selectedRows) {
                    String billStatus = selectedRow.getBillStatus();
                    // Dumping needs every selected row to be in state A.
                    if(!"A".equals(billStatus)){
                        throw new KDBizException(ResManager.loadKDString("只能废弃“暂存”或“被驳回”的单据。",
                                "AdjustBillListPlugin_34",
                                "epm-eb-formplugin",
                                new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Only Yes sets the flag and invokes invalid again; No leaves the flag empty, so the next
     * invalid asks again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("invalidConfirm".equals(callBackId)){
            MessageBoxResult result = event.getResult();
            if(MessageBoxResult.Yes == result ){
                getPageCache().put("invalidNeedConfirm","false");
                getView().invokeOperation("invalid");
            }
        }
    }

    /**
     * In admin mode, clicking a bill link is cancelled and the bill does not open.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(),  this.getView())) {
            args.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(args);
    }
}

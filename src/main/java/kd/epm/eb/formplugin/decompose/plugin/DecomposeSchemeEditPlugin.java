/*
 * Backs the decomposition scheme edit form. It limits each F7 picker to the current model,
 * business model and dimension, and collects budget periods through a multi-select picker. It
 * checks the number and name before save. The model ID comes from the parent view's page cache key
 * "KEY_MODEL_ID", or else from the "modelId" custom parameter, and the queries and cache lookups
 * below are scoped by it. Budget periods are kept as a comma-separated ID string in
 * "budgetperiod", with a comma-separated name string in "budgetperiodtext". After a successful
 * save the new primary key is returned to the parent view and the form closes.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.lang3.StringUtils;

public class DecomposeSchemeEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {
    private static final String FORM_ID = "eb_decompose_scheme";
    private static final String BIZ_MODEL = "bizmodel";
    private static final String MODEL = "model";
    private static final String SAVE = "save";
    private static final String ENTITYVIEW = "entityview";
    public static final String BUDGETPERIOD_TEXT = "budgetperiodtext";  // 预算期间名称
    public static final String BUDGETPERIOD = "budgetperiod";  // 预算期间
    public static final String AUDITTAIL = "audittrail";  // 审计追踪
    public static final String CURRENCY = "currency";  // 货币
    /**
     * Keys of the basedata fields that get this plugin as their before-F7 listener in initialize;
     * each key must resolve to a BasedataEdit control, because addBeforeF7SelectListeners casts
     * every control to that type.
     */
    public static final String[] btnString = {BIZ_MODEL,AUDITTAIL,"version","datatype",CURRENCY,ENTITYVIEW};
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        String formId = showParameter.getFormId();
        // Only this scheme form is forced to open as a modal dialog; any other form ID keeps its
        // own show type.
        if (FORM_ID.equals(formId)) {
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        super.loadCustomControlMetas(args);
    }
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BUDGETPERIOD_TEXT);
        // The budget period text field is handled in click, while item clicks on the two toolbar
        // items go through beforeItemClick, which only delegates to the superclass.
        addItemClickListeners("decompose_add", "decompose_edit");
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView parentView = getView().getParentView();
        // Without a parent view the method returns here, so none of the save checks below run and
        // the operation goes ahead.
        if (parentView == null) {
            return;
        }
        IPageCache pageCache = parentView.getPageCache();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (SAVE.equals(operateKey)) {
            // Each failed check cancels the save but does not return, so several tips can appear
            // for one save attempt.
            if (pageCache == null || StringUtils.isBlank(pageCache.get("KEY_MODEL_ID"))) {
                args.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择体系", "BusinessModelListPlugin_0", "epm-eb-formplugin", new Object[0]));
            } else {
                String modelId = pageCache.get("KEY_MODEL_ID");
                // Writes the parent's model ID into the record so the saved scheme belongs to the
                // model currently selected in the parent.
                getModel().setValue(MODEL, modelId);
            }

            Long id = (Long) getModel().getValue("id");
            String number = (String) getModel().getValue("number");
            // Runs even when the model check above has already cancelled the save.
            if (checkNumberRepeat(id, number)) {
                args.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadResFormat("%1：编码已存在。", "DecomposeSchemePlugin_0", "epm-eb-formplugin", number));
            }

            // checkInput shows its own tip, so only the cancel is needed here.
            if (checkInput(number)) {
                args.setCancel(true);
            }

            String name = "";
            // The name is multilingual; only its value for the current locale is checked, so a
            // name filled in another language alone still cancels the save.
            OrmLocaleValue nameLocal = (OrmLocaleValue) getModel().getValue("name");
            if (nameLocal != null) {
                name = nameLocal.getLocaleValue();
            }
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(name)) {
                args.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadKDString("请填写分解方案名称。", "DecomposeSchemePlugin_14", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Returns true when the number is invalid. The pattern must match the whole string, so "AB_1"
     * passes, while "AB-1" and the empty string fail, since "+" needs at least one character.
     */
    private boolean checkInput(String number) {
        String regEx = "[A-Za-z0-9_]+";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            StringBuilder errorInfo = new StringBuilder();
            errorInfo.append(number);
            errorInfo.append(" : ");
            errorInfo.append(ResManager.loadKDString("编码只能包含数字、字母和下划线。", "EbSchemeGroupPlugin_0", "epm-eb-formplugin", new Object[0]));
            getView().showTipNotification(errorInfo.toString());
            return true;
        }
        return false;
    }

    /**
     * Returns true when another scheme in the same model already uses this number. For a saved
     * record its own ID is excluded, so re-saving scheme 5 with its existing number "S1" is not a
     * repeat. A new record has a null or 0 ID, so any match counts.
     */
    private Boolean checkNumberRepeat(Long id, String number) {
        Long modelId = getModelId();
        QFilter qFilter = new QFilter("number", QCP.equals, number);
        qFilter.and(new QFilter("model", QCP.equals, modelId));
        if (id != null && id != 0L) {
            qFilter = qFilter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(FORM_ID, qFilter.toArray());
    }

    @Override
    public void initialize() {
        super.initialize();
        addBeforeF7SelectListeners(btnString);
    }


    private void addBeforeF7SelectListeners(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Compares the lower-cased number of every system dimension against the control key and keeps
     * the last one it contains. When several dimensions match, the one later in enum order wins;
     * the result is null when none match.
     */
    private String getCurrentDimNum(String ctrlKey) {
        String dimNum = null;
        for (SysDimensionEnum dimensionEnum : SysDimensionEnum.values()) {
            if (ctrlKey.contains(dimensionEnum.getNumber().toLowerCase(Locale.ENGLISH))) {
                dimNum = dimensionEnum.getNumber();
            }
        }
        return dimNum;
    }
    /**
     * 控件F7展开前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // With no bound property the event is left alone and the default picker opens.
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        if (property == null) {
            return;
        }
        String propertyKey = property.getName();

        ListShowParameter showP = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();

        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The business model list is cut down to business models of the current model only.
        if (BIZ_MODEL.equals(propertyKey)) {
            qs.add(new QFilter(MODEL, QCP.equals, modelId));
        } else if (ENTITYVIEW.equals(propertyKey)) {
            // The entity view list is narrowed only when the model has an Entity dimension;
            // otherwise the picker opens without an added filter.
            DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[]{
                    new QFilter(MODEL, QCP.equals, modelId),
                    new QFilter("number", QCP.equals, SysDimensionEnum.Entity.getNumber())
            });
            if (dimension != null) {
                Long businessModelId = this.getbizModelId();
                if (businessModelId == 0){
                    // Throwing stops the picker from opening until a business model is chosen;
                    // getbizModelId returns 0 for an empty field.
                    throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "DecomposeSchemePlugin_15", "epm-eb-formplugin", new Object[0]));
                }

                List<Long> orgViewIds = modelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(businessModelId, "Entity");
                // Only views the model cache lists for this business model and the Entity
                // dimension can be picked.
                qs.add(new QFilter("id", QCP.in, orgViewIds));
            }
        } else {
            // Handles audittrail, currency, datatype and version. getDimNumber maps the field key
            // to its dimension, and a single-select member picker opens in place of the default
            // list. It is scoped to the chosen business model, and the dimension root cannot be
            // picked.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, getDimNumber(propertyKey)),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(getbizModelId());
            f7Param.setCanSelectRoot(false);
            if (AUDITTAIL.equals(propertyKey)) {
                // Audit trail members whose "use" value is "40" are hidden.
                QFilter filter = new QFilter("use",QCP.not_equals,"40");
                f7Param.addCustomFilter(filter);
            }else if (CURRENCY.equals(propertyKey)) {
                // Both conditions are combined with AND, so members numbered "EC" and members
                // numbered "PC" are both removed from the currency picker.
                QFilter filter = new QFilter("number",QCP.not_equals,"EC");
                filter.and("number",QCP.not_equals,"PC");
                f7Param.addCustomFilter(filter);
            }else {
                // For version and datatype only leaf members can be picked.
                f7Param.setOnlySelLeaf(true);
            }

            NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
        }
    }

    /**
     * Maps a field key to a system dimension number; any key outside the four cases returns null.
     */
    private String getDimNumber(String propertyKey) {
        String dimNumber = null;
        switch (propertyKey) {
            case AUDITTAIL:
                dimNumber = SysDimensionEnum.AuditTrail.getNumber();
                break;
            case CURRENCY:
                dimNumber = SysDimensionEnum.Currency.getNumber();
                break;
            case "datatype":
                dimNumber = SysDimensionEnum.DataType.getNumber();
                break;
            case "version":
                dimNumber = SysDimensionEnum.Version.getNumber();
                break;
            default:
        }
        return dimNumber;
    }


    @Override
    public void click(EventObject evt) {
        // 点击监听
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Only the budget period text field opens a picker here; clicks on other controls do
        // nothing.
        if (BUDGETPERIOD_TEXT.equals(key)) {
            switchBudgetperiod(key);
        }
    }

    private void switchBudgetperiod(String key) {
        Long modelId = getModelId();
        // 自定义数据过滤
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber()),
                ListSelectedRow.class.getName());
        // The budget period root cannot be picked, but several periods can be chosen together.
        f7Param.setCanSelectBudgetPeriodRoot(false);
        String value = (String) getModel().getValue(BUDGETPERIOD);
        // Pre-selects the stored periods. The LinkedHashSet keeps their order and drops repeats,
        // so "3,1,3" becomes [3, 1].
        if (!kd.epm.eb.common.utils.StringUtils.isEmpty(value)) {
            String[] split = value.split(",");
            Set<Long> selectIds = new LinkedHashSet<>(split.length);
            for (String s : split) {
                selectIds.add(IDUtils.toLong(s));
            }
            if (!CollectionUtils.isEmpty(selectIds)) {
                f7Param.setSelectIds(selectIds);
            }
        }

        // The action ID set here routes the picker's result to handleBudgetperiod through
        // closedCallBack.
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, BUDGETPERIOD_TEXT));
    }
    @Override
    public String getCurrentDimNumber(String key) {
        // Resolves the dimension from the control key text through getCurrentDimNum.
        return getCurrentDimNum(key);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A picker closed without a selection returns null, and the fields are left unchanged.
        if (returnData != null) {
            if (BUDGETPERIOD_TEXT.equals(actionId)) {
                handleBudgetperiod(returnData);
            } else if (AUDITTAIL.equals(actionId)) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                // Only the first selected row is used, since the field holds a single member.
                getModel().setValue(AUDITTAIL, rows.get(0).getPrimaryKeyValue());
            }
        }
    }

    /**
     * Turns the picked budget periods into the two stored strings. The first row processed is
     * always kept. Each later row is kept if none of its parents' IDs is already kept, or if none
     * of its parents' names is already kept. Passing either check is enough, and adding twice does
     * nothing because both are sets. For example, with P kept, a child C whose parent is P fails
     * both checks and is dropped, while an unrelated period U is added.
     */
    private void handleBudgetperiod(Object returnData) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        if (rows != null) {
            Long[] ids = new Long[rows.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = (Long) rows.get(i).getPrimaryKeyValue();
            }

            // 上级和下级的全部明细
            Set<Long> periodIds = new HashSet<>(16);
            Set<String> periodNames = new HashSet<>(16);
            QFilter qFilter = new QFilter("id", QCP.in, ids);
            // Rows are processed in ascending level and then ascending number, so a row is only
            // compared with rows already taken before it in that order.
            DynamicObjectCollection query = QueryServiceHelper.query("epm_bperiodmembertree", "id,parent,name,number,isleaf,level",
                    new QFilter[]{qFilter}, "level,number asc");

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            for (DynamicObject dynamicObject : query) {
                Long id = dynamicObject.getLong("id");
                String name = dynamicObject.getString("name");
                // The parents come from the model cache, not from the parent column of the query.
                Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, id);
                List<Member> parents = modelCacheHelper.getParents(null, member, false);

                // 上级和下级不能同时存在
                if (!CollectionUtils.isEmpty(periodIds)) {
                    // ID不能同时存在
                    List<Long> collect = parents.stream().map(BaseCache::getId).collect(Collectors.toList());
                    List<String> names = parents.stream().map(Member::getName).collect(Collectors.toList());
                    if (Collections.disjoint(periodIds, collect)) {
                        periodIds.add(id);
                        periodNames.add(name);
                    }
                    // 名称不能同时存在
                    if (Collections.disjoint(periodNames, names)) {
                        periodIds.add(id);
                        periodNames.add(name);
                    }
                } else {
                    periodIds.add(id);
                    periodNames.add(name);
                }
            }

            // 按ID和名称排序
            List<Long> collect = periodIds.stream().sorted().collect(Collectors.toList());
            List<String> names = periodNames.stream().sorted().collect(Collectors.toList());

            // For example, names {"B", "A"} are stored as "A,B".
            getModel().setValue(BUDGETPERIOD_TEXT, String.join(",", names));

            List<String> periodList = new ArrayList<>(10);
            for (Long periodId : collect) {
                periodList.add(String.valueOf(periodId));
            }
            getModel().setValue(BUDGETPERIOD, String.join(",", periodList));
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long id = (Long) getModel().getValue("id");
        //如果关联了分解任务则禁用业务模型等字段
        QFilter qFilter = new QFilter("scheme", QCP.equals, id);
        // Once any decomposition task refers to this scheme, the fields that define its scope are
        // locked.
        if (QueryServiceHelper.exists("eb_decompose_task", qFilter.toArray())) {
            getView().setEnable(false, BIZ_MODEL,"datatype","version",AUDITTAIL,BUDGETPERIOD_TEXT,CURRENCY);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        Long modelId = getModelId();
        // Rebuilds the display names from the stored ID string. IDs missing from the cache are
        // left out of the text, and a part that is not numeric makes Long.valueOf throw.
        if (IDUtils.isNotNull(modelId)) {
            // 预算期间
            String budgerperiod = (String) getModel().getValue(BUDGETPERIOD);

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(budgerperiod)) {
                String[] split = budgerperiod.split(",");
                List<String> budgerperiodNames = new ArrayList<>(10);

                for (String s : split) {
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, Long.valueOf(s));
                    if (member != null) {
                        budgerperiodNames.add(member.getName());
                    }
                }
                getModel().setValue(BUDGETPERIOD_TEXT, String.join(",", budgerperiodNames));
            }
        }
        // The business model and entity view fields are disabled after every data load, whatever
        // the record.
        getView().setEnable(Boolean.FALSE, BIZ_MODEL,ENTITYVIEW);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (SAVE.equals(key)) {
            // Both validation and the operation must succeed; only the first successful primary
            // key is passed back to the parent view.
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
            if (issuccess) {
                getView().returnDataToParent(e.getOperationResult().getSuccessPkIds().get(0));
                getView().close();
            } else {
                List<IOperateInfo> errorInfos = e.getOperationResult().getAllErrorOrValidateInfo();
                // The general message is shown only when the result carries no error or validation
                // entries.
                if (errorInfos == null || errorInfos.isEmpty()) {
                    getView().showTipNotification(e.getOperationResult().getMessage());
                }
            }
        }
    }
    private Long getbizModelId() {
        DynamicObject bizmodel = ((DynamicObject) this.getModel().getValue(BIZ_MODEL));
        // 0 stands for "no business model chosen", which beforeF7Select checks before opening the
        // entity view picker.
        return bizmodel == null ? 0 : bizmodel.getLong("id");
    }
    /**
     * 获取模型ID
     *
     * @return model的ID
     */
    @Override
    public Long getModelId() {
        // Starts at 0, which is returned when neither the page cache nor the custom parameter
        // provides a model.
        Long modelId = 0L;
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            // Without a parent view, the form's own page cache is read instead.
            parentView = this.getView();
        }
        IPageCache pageCache = parentView.getPageCache();
        if (pageCache != null && StringUtils.isNotBlank(pageCache.get("KEY_MODEL_ID"))) {
            // A cached value that is not numeric makes parseLong throw here.
            modelId = Long.parseLong(pageCache.get("KEY_MODEL_ID"));
        } else {
            Long tempModelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
            if (tempModelId != null) {
                modelId = tempModelId;
            }
        }
        return modelId;
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (BIZ_MODEL.equals(name)) {
            // A new business model resets the entity view to the Entity view the cache maps to it,
            // including base views. When the map has no Entity entry, the value is null and the
            // field is cleared.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModelIncludeBase(getbizModelId());
            Long view = viewsByBusModel.get(SysDimensionEnum.Entity.getNumber());
            getModel().setValue(ENTITYVIEW,view);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object idObj = getModel().getValue("id");
        // For a record that is already saved (ID not null), closing skips the unsaved-changes
        // check.
        if (idObj instanceof Long && IDUtils.isNotNull((Long) idObj)) {
            e.setCheckDataChange(false);
        }
        super.beforeClosed(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }
}

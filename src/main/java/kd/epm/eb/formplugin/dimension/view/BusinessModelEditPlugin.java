/*
 * Backs the edit form for one business model record (eb_businessmodel) of a model: a dimension
 * entry where each row pairs a dimension with a view group, and an application-scenario entry.
 * Opening the form either loads an existing record or prefills the preset dimensions. Toolbar
 * buttons add dimensions through a selection dialog, delete a row after reference checks, and
 * validate then save. The page cache carries the model id, the record id in edit mode, and a JSON
 * list of all dimension numbers, and these are shared across the event handlers. Saving rewrites
 * both entries and keeps their sync-status columns. It also reconciles the analysis-report
 * parameters for the record and clears member permission records for dimensions whose view group
 * changed.
 */
package kd.epm.eb.formplugin.dimension.view;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.DataSetPresetDimEnum;
import kd.epm.eb.common.enums.DimensionViewGroupEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The same instance is the before-F7 listener for the model, dimension and view-group fields, so
 * every picker filter is built in beforeF7Select.
 */
public class BusinessModelEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener {
    private static final String MODEL = "model";
    private static final String TOOLBARAP = "toolbarap";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String APP_SCENARIOTEXT = "appscenariotext";


    /**
     * Key of the dimension entry; each row holds a DIMENSION and a VIEW_GROUP cell, and its seq
     * minus one is used as the row index when locking cells.
     */
    private static final String VIEW_ENTRY = "entryentity";
    /**
     * Key of the scenario entry; its rows hold only an APPSCENARIOT reference, and their names are
     * joined into APP_SCENARIOTEXT for display.
     */
    private static final String SCENARIO_ENTRY = "entryentity1";
    private static final String APPSCENARIOT = "appscenario";
    private static final String DIMENSION = "dimension";
    private static final String VIEW = "view";
    private static final String ADD = "btn_adddim";
    private static final String DEL = "btn_deldim";
    /**
     * Page-cache key for the JSON list of every dimension number in the model; afterCreateNewData
     * writes it, and openDimSelect and beforeF7Select read it back as candidates.
     */
    private static final String NUMBERLIST = "numberlist";
    private static final String CONFIRM = "btn_confirm";
    /**
     * Action id of the scenario selection dialog; closedCallBack uses it to tell the two dialogs
     * apart.
     */
    private static final String ADD_CLOSECALLBACK = "add_appScenario";
    /**
     * Action id of the dimension selection dialog, answered in closedCallBack with a list of
     * dimension ids.
     */
    private static final String SELECT_DIM = "select_dim";
    private static final String VIEW_GROUP = "viewgroup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit model = this.getView().getControl(MODEL);
        model.addBeforeF7SelectListener(this);

        BasedataEdit dimension = this.getView().getControl(DIMENSION);
        dimension.addBeforeF7SelectListener(this);

        BasedataEdit viewGroup = this.getView().getControl(VIEW_GROUP);
        viewGroup.addBeforeF7SelectListener(this);

        // Both toolbars are registered so that ADD, DEL and CONFIRM reach itemClick whichever bar
        // holds the button.
        addItemClickListeners(ADVCONTOOLBARAP, TOOLBARAP);

        TextEdit appscenariotext = this.getControl(APP_SCENARIOTEXT);
        // The scenario text field is read-only in effect; a click on it opens the selection dialog
        // through click.
        appscenariotext.addClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model id comes only from the custom parameter; without it the form stays in a
        // disabled state and nothing else is initialised.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam(MODEL);
        if (StringUtils.isEmpty(modelId)) {
            // Disabling add, delete and the scenario field blocks the actions that would need the
            // model id.
            this.getView().setEnable(false, new String[]{ADD, DEL, APP_SCENARIOTEXT});
            this.getView().showTipNotification(ResManager.loadKDString("读取体系失败", "BusinessModelEditPlugin_0", "epm-eb-formplugin"));
            return;
        }
        this.getModel().setValue(MODEL, modelId);
        // Caching the id lets getModelId return it later without reading the field.
        this.getPageCache().put(MODEL, modelId);

        this.getView().setVisible(false, new String[]{VIEW});

        // The number list is queried before the branch so that both the edit and the new path
        // cache the same candidate set.
        List<String> numbers = this.getAllDimNumber(modelId);

        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        // A non-empty id means edit mode; it is cached, and later checks such as checkNumberExist,
        // save and the delete reference checks key off that cached value.
        if (StringUtils.isNotEmpty(id)) {
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(id, "eb_businessmodel");
            if (bizModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据不存在。", "BusinessModelEditPlugin_1", "epm-eb-formplugin"));
                return;
            }

            this.getPageCache().put("id", id);

            this.setPageValue(bizModel, id);
        } else {
            // In new mode the entry is prefilled with the model's dimensions whose numbers appear
            // in DataSetPresetDimEnum; these rows cannot later be deleted or swapped.
            List<String> presetDims = DataSetPresetDimEnum.getAllNumber();
            Map<String, String> dimMap = this.queryDimIdByNumber(modelId, presetDims);
            this.setEntity(dimMap);
        }
        this.getPageCache().put(NUMBERLIST, SerializationUtils.toJsonString(numbers));
    }

    /**
     * Replaces the whole dimension entry with one row per map entry and locks the dimension cell
     * of each row, so the prefilled dimensions cannot be changed by hand.
     */
    private void setEntity(Map<String, String> dimMap) {
        this.getModel().deleteEntryData(VIEW_ENTRY);
        // With no matching dimensions the entry is left empty and nothing is locked.
        if(dimMap.size() == 0){
            return;
        }
        int[] rows = this.getModel().batchCreateNewEntryRow(VIEW_ENTRY, dimMap.size());
        int index = 0;
        Map<String, Long> presetViewGroup = this.getPresetViewGroup();
        // Rows follow the iteration order of the given map, and index walks the created row
        // numbers in step with it.
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            //维度编码|维度
            this.getView().setEnable(false, rows[index], new String[]{DIMENSION});
            String dimId = entry.getValue();
            this.getModel().setValue(DIMENSION, dimId, rows[index]);

            String dimNumber = entry.getKey();
            // Entity and ChangeType rows get the preset view group found for their id, and their
            // group cell stays editable; any other dimension listed in View.NoViewDimNums has its
            // group cell locked.
            if(SysDimensionEnum.Entity.getNumber().equals(dimNumber) || SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)){
                // Keys of presetViewGroup are dimension ids as strings, matching the string ids
                // built by queryDimIdByNumber.
                if(presetViewGroup.containsKey(dimId)){
                    this.getModel().setValue(VIEW_GROUP,presetViewGroup.get(dimId),rows[index]);
                }
            }else if(View.NoViewDimNums.contains(dimNumber)){
                this.getView().setEnable(false,rows[index],new String[]{VIEW_GROUP});
            }
            index++;
        }
    }

    /**
     * Returns dimension id (as string) to view-group id for the three preset group numbers within
     * the current model; if two groups share a dimension, the later query row overwrites the
     * earlier one.
     */
    private Map<String, Long> getPresetViewGroup() {
        QFilter qFilter = new QFilter("model","=",this.getModelId());
        QFilter qFilter1 = new QFilter("number", "in", Lists.newArrayList(DimensionViewGroupEnum.ENTITY_VIEW_GROUP.getNumber(),
                DimensionViewGroupEnum.CT_VIEW_GROUP.getNumber(),
                DimensionViewGroupEnum.INTERNAL_COMPANY_VIEW_GROUP.getNumber()));

        Map<String, Long> presetViewMap = new HashMap<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dimensionview_group",
                "id,dimension", new QFilter[]{qFilter, qFilter1});
        // An empty or null query result simply yields an empty map, so no preset group is filled.
        if(CollectionUtils.isNotEmpty(dynamicObjects)){
            for (DynamicObject dynamicObject: dynamicObjects){
                long dimension = dynamicObject.getLong("dimension");
                presetViewMap.put(IDUtils.toString(dimension), dynamicObject.getLong("id"));
            }
        }
        return presetViewMap;
    }

    /**
     * Maps dimension number to id, both as strings, for the given numbers in the model;
     * Long.parseLong throws on a non-numeric model id.
     */
    private Map<String, String> queryDimIdByNumber(String modelId, List<String> numbers) {
        Map<String, String> map = new HashMap<>();
        QFilter qFilter = new QFilter(MODEL, "=", Long.parseLong(modelId));
        QFilter qFilter1 = new QFilter("number", "in", numbers);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "epm_dimension", "id,number", new QFilter[]{qFilter, qFilter1}, "dseq asc");
        for (DynamicObject dynamicObject : dynamicObjects) {
            map.put(dynamicObject.getString("number"), dynamicObject.getString("id"));
        }
        return map;
    }

    private void setPageValue(DynamicObject bizModel, String id) {
        // The number is locked in edit mode; checkNumberExist excludes the record's own id so an
        // unchanged number passes validation.
        this.getView().setEnable(false, new String[]{"number"});
        IDataModel dataModel = this.getModel();

        dataModel.setValue("number", bizModel.getString("number"));
        dataModel.setValue("name", bizModel.get("name"));

        DynamicObjectCollection dynamicObjects = bizModel.getDynamicObjectCollection("viewentry");
        // quto becomes true when the business model already has dataset ids; then every row's view
        // group is locked, not just the no-view dimensions.
        boolean quto = false;
        if (StringUtils.isNotEmpty(id)) {
            List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(Long.valueOf(id));
            if (datasetIds != null && datasetIds.size() > 0) {
                quto = true;
            }
        }
        if (dynamicObjects.size() > 0) {
            int[] rows = dataModel.batchCreateNewEntryRow(VIEW_ENTRY, dynamicObjects.size());
            int index = 0;
            // The dimension is written before the view group because propertyChanged clears
            // VIEW_GROUP whenever the dimension changes; writing the group first would lose it.
            for (DynamicObject dynamicObject : dynamicObjects) {//第一步：维度 第二步：维度视图组

                int row = rows[index];
                dataModel.setValue(DIMENSION, dynamicObject.getString("dimension.id"), row);
                if (quto) {
                    // Locking here runs after the dimension write, so it overrides the enable that
                    // propertyChanged applies for dimensions that take a view.
                    this.getView().setEnable(false, row, new String[]{VIEW_GROUP});
                } else if (View.NoViewDimNums.contains(dynamicObject.getString("dimension.number"))) {
                    this.getView().setEnable(false, row, new String[]{VIEW_GROUP});
                }
                dataModel.setValue(VIEW_GROUP, dynamicObject.getString("viewgroup.id"), row);
                index++;
            }
        }
        DynamicObjectCollection scenarioentry = bizModel.getDynamicObjectCollection("scenarioentry");
        if (scenarioentry.size() > 0) {
            Set<String> sc_names = new LinkedHashSet<>();//场景名列表
            int[] scRows = dataModel.batchCreateNewEntryRow(SCENARIO_ENTRY, scenarioentry.size());
            int i = 0;
            // Cached data of the application scenario entity is dropped first, so the scenario
            // objects read back below and their names are loaded anew.
            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("eb_applicationscenario"));
            for (DynamicObject dynamicObject : scenarioentry) {
                int row = scRows[i];
                dataModel.setValue(APPSCENARIOT, dynamicObject.getString("appscenario.id"), row);
                // The reference is read back from the model; a scenario id that no longer resolves
                // gives null and is left out of the displayed names.
                if ((DynamicObject) this.getModel().getValue(APPSCENARIOT, row) != null) {
                    sc_names.add(((DynamicObject) this.getModel().getValue(APPSCENARIOT, row)).getString("name"));
                }
                i++;
            }
            // LinkedHashSet keeps the entry order and drops repeated names, so two scenarios
            // sharing a name show once.
            dataModel.setValue(APP_SCENARIOTEXT, String.join(",", sc_names));
        }
        this.getView().updateView(VIEW_ENTRY);
        this.getView().updateView(SCENARIO_ENTRY);
    }

    /**
     * Locks view-group cells only, never unlocks; isAll locks every row, otherwise only rows whose
     * dimension number is in View.NoViewDimNums. Callers re-enable rows themselves.
     */
    private void setEntryLock(boolean isAll) {
        DynamicObjectCollection docs = this.getModel().getEntryEntity(VIEW_ENTRY); //维度分录单据体
        if (docs == null || docs.size() == 0) {
            return;
        }
        if (isAll) {
            for (DynamicObject doc : docs) {
                // seq is 1-based while row indexes are 0-based, so seq 3 maps to row 2; this
                // relies on seq matching the row position.
                int index = doc.getInt("seq") - 1;
                this.getView().setEnable(false, index, new String[]{VIEW_GROUP});
            }
        } else {
            for (DynamicObject doc : docs) {
                if (View.NoViewDimNums.contains(doc.getString("dimension.number"))) {
                    int index = doc.getInt("seq") - 1;
                    this.getView().setEnable(false, index, new String[]{VIEW_GROUP});
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (ADD.equals(key)) {
            // beforeSaveCheck also fails on an empty entry, so adding requires at least one
            // complete row, and every existing row must have its dimension and, where needed, its
            // view group.
            String msg = this.beforeSaveCheck();
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            this.openDimSelect();
        } else if (DEL.equals(key)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(VIEW_ENTRY);
            // Only the first selected row is deleted, even when several are selected.
            int[] rows = entryGrid.getSelectRows();
            if(rows.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "BusinessModelEditPlugin_2", "epm-eb-formplugin"));
                return;
            }
            String id = this.getPageCache().get("id");
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION, rows[0]);
            if (dimension != null) {
                List<String> list = DataSetPresetDimEnum.getAllNumber();
                // Dimensions whose numbers are in DataSetPresetDimEnum cannot be removed, matching
                // the rows prefilled in new mode.
                if (list.contains(dimension.getString("number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("预置维度不可删除。", "BusinessModelEditPlugin_3", "epm-eb-formplugin"));
                    return;
                }
                // Reference checks run only in edit mode and only when the helper's two-argument
                // query returns true; a new record deletes the row directly.
                if (id != null) {
                    Long bizModelId = Long.valueOf(this.getPageCache().get("id"));
                    Long dimensionId = dimension.getLong("id");
                    if (BusinessModelServiceHelper.getInstance().queryDimIdByBizModelId(bizModelId, dimensionId)) {
                        // First check: the dimension is used by a dataset of this business model.
                        Set<Long> ids = BusinessModelServiceHelper.getInstance().queryDimIdByBizModelId(bizModelId);
                        if (ids.contains(dimensionId)) {
                            this.getView().showTipNotification(ResManager.loadKDString("维度已被数据集引用，不允许删除。", "BusinessModelEditPlugin_4", "epm-eb-formplugin"));
                            return;
                        }

                        // Second check: any member reference to the dimension other than those
                        // from the business model itself and from dimension views; the details go
                        // in the message body.
                        CheckQuote checkQuote = QuoteBuilder.build(getModelId(), dimensionId, dimensionId, MemberTypeEnum.DIMENSION);
                        checkQuote.setDatasetId(bizModelId);
                        checkQuote.addExclude(MemberQuoteResourceEnum.BusinessModel);
                        checkQuote.addExclude(MemberQuoteResourceEnum.DimView);
                        QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
                        if (check.isHasQuote()) {
                            this.getView().showMessage(
                                    ResManager.loadKDString("维度已被引用，不允许删除。", "DimDeleteAction_0", "epm-eb-formplugin"),
                                    check.getMsg(),
                                    MessageTypes.Default);
                            return;
                        }

                        // Third check: a control-dimension record of this model and business model
                        // lists the dimension in its entry.
                        long modelid = (long) this.getValue(MODEL, "id");
                        QFBuilder qf = new QFBuilder(MODEL, "=", modelid);
                        qf.add("entryentity.dimensionid", "=",dimension.getLong("id"));
                        qf.add("businessmodel", "=",Long.parseLong(id));
                        if(QueryServiceHelper.exists("eb_bgmcontroldimension", qf.toArrays())){
                            this.getView().showTipNotification(ResManager.loadKDString("维度已被控制维度引用，不允许删除。", "BusinessModelEditPlugin_16", "epm-eb-formplugin"));
                            return;
                        }

                        // Fourth check: parameters of analysis report variables created for this
                        // dimension in this business model, collected by id.
                        QFilter qFilter = new QFilter(MODEL,"=",modelid);
                        qFilter.and("bizmodel","=",bizModelId);
                        qFilter.and(DIMENSION,"=",dimensionId);
                        DynamicObjectCollection parameters = QueryServiceHelper.query(VariableTypeEnum.Parameter.getMetadata(),
                                "id", new QFilter[]{qFilter});
                        Set<Long> paramIds = parameters.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

                        // The parameter ids are checked for references with a zero second
                        // argument; unlike the other checks this one throws, aborting the click
                        // with an error instead of a tip.
                        checkQuote = new CheckQuote(this.getModelId(), 0L,paramIds, VariableTypeEnum.Parameter.getRefMemberType());
                        QuoteCheckResult quoteCheckResult = QuoteCheck.get().checkQuoteResult(checkQuote);
                        if(quoteCheckResult.isHasQuote()){
                            throw new KDBizException(ResManager.loadKDString("维度已被分析报告模板中的参数引用，不允许删除。", "BusinessModelEditPlugin_18", "epm-eb-formplugin"));
                        }
                    }
                }
            }

            // The dataset lookup is repeated so the locks on the remaining rows can be reapplied
            // after the deletion shifts row positions.
            boolean quto = false;
            if (StringUtils.isNotEmpty(id)) {
                List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(Long.valueOf(id));
                if (datasetIds != null && datasetIds.size() > 0) {
                    quto = true;
                }
            }

            this.getModel().deleteEntryRow(VIEW_ENTRY, rows[0]);
            setEntryLock(quto);

        } else if (CONFIRM.equals(key)) {
            // Confirm validates in order model, number format, name, duplicate number, then entry
            // completeness; the first failure shows a tip and stops before save.
            if (this.getModel().getValue(MODEL) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("体系不存在", "BusinessModelEditPlugin_5", "epm-eb-formplugin"));
                return;
            }
            String number = (String) this.getModel().getValue("number");
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");

            if (!CheckStringsUtil.checkAllowNumStart(number)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请修改编码，只能使用半角数字和半角字母。",
                                "BusinessModelEditPlugin_6", "epm-eb-formplugin"), 5000);
                return;
            }
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("请修改名称后重试。",
                        "BusinessModelEditPlugin_7", "epm-eb-formplugin"));
                return;
            }
            if (this.checkNumberExist(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("已存在此编码的业务模型，请修改后重试。",
                        "BusinessModelEditPlugin_8", "epm-eb-formplugin"));
                return;
            }

            String msg = this.beforeSaveCheck();
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            this.save();
        }

    }

    /**
     * Opens the modal dimension picker limited to the model's dimensions not already in the entry;
     * the chosen ids return through closedCallBack under SELECT_DIM.
     */
    private void openDimSelect() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_seldimension");
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_DIM);
        // The list is deserialised fresh on each call, so removing used numbers never changes the
        // cached list.
        List<String> numbers = (List<String>) SerializationUtils.fromJsonString((String) this.getPageCache().get(NUMBERLIST), List.class); //所有维度的编码
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(VIEW_ENTRY);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject != null && dynamicObject.get(DIMENSION) != null) {
                numbers.remove(dynamicObject.getString("dimension.number"));
            }
        }
        QFilter numberQf = new QFilter("number", "in", numbers);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(numberQf);
        // The filter list is passed to the dialog as a Base64-serialised list under the key
        // "Qflters", together with the model id.
        showParameter.setCustomParam("Qflters", SerializationUtils.serializeToBase64(qFilters));
        showParameter.setCustomParam(MODEL, String.valueOf(this.getModelId()));
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("维度选择", "BusinessModelEditPlugin_9", "epm-eb-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns an empty string when the entry is valid, otherwise the message of the first failure;
     * break stops at the first bad row, so only one problem is reported at a time.
     */
    private String beforeSaveCheck() {
        String msg = "";
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(VIEW_ENTRY); //维度分录单据体
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            msg = ResManager.loadKDString("请添加维度视图组。", "BusinessModelEditPlugin_19", "epm-eb-formplugin");
            return msg;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject.get(DIMENSION) == null) {
                msg = ResManager.loadKDString("维度未填写完整。", "BusinessModelEditPlugin_12", "epm-eb-formplugin");
                break;
            }
            DynamicObject dimension = dynamicObject.getDynamicObject(DIMENSION);
            // A view group is required unless the dimension number is in View.NoViewDimNums; for
            // example, a row with a dimension that takes views and no group yields a message
            // naming that dimension.
            if (!View.NoViewDimNums.contains(dimension.getString("number")) && dynamicObject.get(VIEW_GROUP) == null) {
                msg = ResManager.loadResFormat("“%1”维度视图组未填写完整。", "BusinessModelEditPlugin_20",
                        "epm-eb-formplugin", dimension.getString("name"));
                break;
            }
        }
        return msg;
    }

    /**
     * True when another business model in the same model already uses the number; in edit mode the
     * record's own id is excluded.
     */
    private boolean checkNumberExist(String number) {
        String id = this.getPageCache().get("id");
        QFilter modelQf = new QFilter(MODEL, "=", this.getModelId());
        QFilter numberQf = new QFilter("number", "=", number);
        if (StringUtils.isNotEmpty(id)) {
            numberQf.and(new QFilter("id", "!=", Long.valueOf(id)));
        }
        return QueryServiceHelper.exists("eb_businessmodel", new QFilter[]{modelQf, numberQf});
    }

    private void save() {
        String id = this.getPageCache().get("id");
        DynamicObject bizModel = null;
        IDataModel dataModel = this.getModel();

        long bizModelId;
        // New records get a generated global id and issyspreset 0; existing ones are reloaded so
        // saving overwrites the stored row.
        if (StringUtils.isEmpty(id)) {
            bizModel = BusinessDataServiceHelper.newDynamicObject("eb_businessmodel");
            bizModelId = GlobalIdUtil.genGlobalLongId();
            bizModel.set("id", bizModelId);
            bizModel.set("issyspreset", 0);
        } else {
            bizModel = BusinessDataServiceHelper.loadSingle(id, "eb_businessmodel");
            bizModelId = bizModel.getLong("id");
        }
        DynamicObject model = (DynamicObject) dataModel.getValue(MODEL);
        String number = (String) dataModel.getValue("number");
        OrmLocaleValue name = (OrmLocaleValue) dataModel.getValue("name");
        Long userId = UserUtils.getUserId();

        bizModel.set(MODEL, model.getString("id"));
        bizModel.set("number", number);
        bizModel.set("name", name);
        bizModel.set("modifier", userId);
        // Creator and create date are set only for new records; modifier and modify date are set
        // on every save.
        if (StringUtils.isEmpty(id)) {
            bizModel.set("creater", userId);
            bizModel.set("createdate", TimeServiceHelper.now());
        }
        bizModel.set("modifydate", TimeServiceHelper.now());

        //保存 应用场景 分录
        DynamicObjectCollection scenarioentry = bizModel.getDynamicObjectCollection("scenarioentry");
        // The scenario entry is cleared and rebuilt from the form, so removed scenarios disappear
        // from the record.
        scenarioentry.clear();
        this.fillAppScenario(scenarioentry);
        bizModel.set("scenarioentry", scenarioentry);

        DynamicObjectCollection newViewEntry = this.getModel().getEntryEntity(VIEW_ENTRY);
        DynamicObjectCollection viewEntry = bizModel.getDynamicObjectCollection("viewentry");
        // Changed dimensions must be computed before viewEntry.clear(), which discards the stored
        // rows they are compared against.
        Set<Long> changedDimId = this.checkDimViewGroupChangeForMembPerm(viewEntry, newViewEntry);

        viewEntry.clear();
        this.fillDimView(viewEntry, newViewEntry);
        bizModel.set("viewentry", viewEntry);

        DynamicObject[] dynamicObjects = new DynamicObject[]{bizModel};
        try {
            //保存前记录场景与维度分录的同步状态
            Map<Long, String> mapScanario = this.getScanarioEntityData(IDUtils.toLong(id));
            Map<Long, List<Object>> mapDim = this.getDimEntityData(IDUtils.toLong(id));
            SaveServiceHelper.save(dynamicObjects);
            //保存后回写同步状态
            this.updateScenarioidSync(mapScanario);
            this.updateDimSync(mapDim);

            // Parameter reconciliation uses the form entry and runs only for an existing record.
            this.updateAnalyseRptParameter(id, bizModelId, newViewEntry);

            // For each dimension whose view group changed or which was removed, its permission
            // records under this business model are deleted and the permission version for the
            // referenced view change is updated.
            if (!changedDimId.isEmpty()) {
                Long modelId = model.getLong("id");
                MembPermRecordUtil.delPermRecordByBcrAndDim(
                        modelId, bizModel.getLong("id"), changedDimId);
                DimMembPermVerHelper.updateVer4refViewChanged(
                        bizModel.getLong("id"), changedDimId, modelId);
            }
            if (this.getView().getParentView() != null) {
                this.getView().getParentView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "BusinessModelEditPlugin_17", "epm-eb-formplugin"));
            }

            this.writeLog(number, "save",
                    new MultiLangEnumBridge("保存", "BusinessModelEditPlugin_13", "epm-eb-formplugin"),
                    null, null);
        } catch (Exception e) {
            this.writeLog(number, "save",
                    new MultiLangEnumBridge("保存", "BusinessModelEditPlugin_13", "epm-eb-formplugin"),
                    null, null, false);
            throw new KDBizException(e.getMessage());
        }

        // The cube check and closing the form run only after a successful save.
        CubeUtils.get().checkBusModel(model.getLong("id"), bizModel.getLong("id"));

        this.getView().close();
    }

    /**
     * Keeps analysis-report parameter rows in step with the dimension entry: one row per
     * dimension, added for new dimensions and deleted for removed ones. Example: stored {A, B},
     * entry {B, C} adds C and deletes A.
     */
    private void updateAnalyseRptParameter(String id,
                                           long bizModelId,
                                           DynamicObjectCollection viewEntry) {
        // A new business model has no id in the cache yet, so there is nothing to reconcile.
        if (StringUtils.isEmpty(id)) {
            return;
        }

        Long modelId = this.getModelId();
        QFilter qFilter = new QFilter(MODEL, "=", modelId);
        qFilter.and("bizmodel", "=", bizModelId);
        // Reconciliation runs only when a report variable type already exists for this model and
        // business model.
        if (!QueryServiceHelper.exists("eb_reportvariabletype", new QFilter[]{qFilter})) {
            return;
        }

        DynamicObjectCollection query = QueryServiceHelper.query(
                VariableTypeEnum.Parameter.getMetadata(), DIMENSION, new QFilter[]{qFilter});
        Set<Long> dimIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            dimIds.add(dynamicObject.getLong(DIMENSION));
        }

        Set<Long> curDimIds = new HashSet<>(16);
        List<DynamicObject> toAddParameters = new ArrayList<>(16);
        Long userId = UserUtils.getUserId();
        Date time = TimeServiceHelper.now();
        for (DynamicObject entry : viewEntry) {
            DynamicObject dimension = entry.getDynamicObject(DIMENSION);
            long dimId = dimension.getLong("id");
            curDimIds.add(dimId);
            // Dimensions that already have a parameter are skipped; new ones get a parameter named
            // and numbered after the dimension.
            if (dimIds.contains(dimId)) {
                continue;
            }

            DynamicObject parameter = BusinessDataServiceHelper.newDynamicObject(VariableTypeEnum.Parameter.getMetadata());
            parameter.set(DIMENSION, dimId);
            parameter.set("number", dimension.getString("number"));
            parameter.set("name", dimension.getString("name"));
            parameter.set(MODEL, modelId);
            parameter.set("bizmodel", bizModelId);
            parameter.set("creater", userId);
            parameter.set("modifier", userId);
            parameter.set("createdate", time);
            parameter.set("modifydate", time);
            toAddParameters.add(parameter);
        }

        if (toAddParameters.size() != 0) {
            SaveServiceHelper.save(toAddParameters.toArray(new DynamicObject[0]));
        }
        // After the loop, dimIds holds only dimensions that left the entry; the model and business
        // model filter is extended with them so the delete touches only those rows.
        dimIds.removeAll(curDimIds);
        if (dimIds.size() != 0) {
            qFilter.and(DIMENSION, "in", dimIds);
            DeleteServiceHelper.delete(
                    VariableTypeEnum.Parameter.getMetadata(), new QFilter[]{qFilter});
        }
    }

    /**
     * Returns the ids of stored dimensions whose view group differs in the form or that are gone
     * from the form. Example: stored {D1:G1, D2:G2}, form {D1:G1, D2:G3, D3:G4} gives {D2}; D3 is
     * absent because only stored rows are walked.
     */
    private Set<Long> checkDimViewGroupChangeForMembPerm(DynamicObjectCollection oldViewEntry,
                                                         DynamicObjectCollection newViewEntry) {
        Map<Long, Long> dimViewGroups = new HashMap<>(newViewEntry.size());
        Set<Long> changedDimViewGroup = new HashSet<>(16);

        // Despite its later name oldViewGroupId, each value in this map is the group from the form
        // entry.
        newViewEntry.forEach(dimView ->
                dimViewGroups.put(dimView.getLong("dimension.id"),
                        dimView.getLong("viewgroup.id")));
        oldViewEntry.forEach(dimView -> {
            Long dimId = dimView.getLong("dimension.id");
            Long viewGroupId = dimView.getLong("viewgroup.id");
            Long oldViewGroupId = dimViewGroups.get(dimId);

            if (oldViewGroupId == null || !oldViewGroupId.equals(viewGroupId)) {
                changedDimViewGroup.add(dimId);
            }
        });

        return changedDimViewGroup;
    }

    @Override
    public void click(EventObject evt) {
        // Only the scenario text field's click is handled here; other clicks go to the superclass.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (APP_SCENARIOTEXT.equals(key)) {
            this.openAppScenarioPage();
        }
    }

    private void openAppScenarioPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_scenarioselect");//应用场景选择页面
        // The dialog receives the cached model id and, in edit mode, the record id; its result
        // comes back through closedCallBack under ADD_CLOSECALLBACK.
        showParameter.setCustomParam(MODEL, this.getPageCache().get(MODEL));
        String id = this.getPageCache().get("id");
        if (StringUtils.isNotEmpty(id)) {
            showParameter.setCustomParam("id", id);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("应用场景选择", "BusinessModelEditPlugin_14", "epm-eb-formplugin"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (ADD_CLOSECALLBACK.equals(key)) {
            if (closedCallBackEvent.getReturnData() != null) {
                // The returned map goes from scenario id to name; a non-empty map replaces the
                // whole scenario entry, while an empty or null result leaves it unchanged.
                Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
                List<String> names = new ArrayList<>();
                if (map != null && map.size() > 0) {
                    this.getModel().deleteEntryData(SCENARIO_ENTRY);
                    int[] rows = this.getModel().batchCreateNewEntryRow(SCENARIO_ENTRY, map.size());//批量插入行
                    int index = 0;
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        this.getModel().setValue(APPSCENARIOT, entry.getKey(), rows[index]);
                        names.add(entry.getValue());
                        index++;
                    }
                    this.getModel().setValue(APP_SCENARIOTEXT, String.join(",", names));
                }
            }
        } else if (SELECT_DIM.equals(key)) {
            if (closedCallBackEvent.getReturnData() != null) {
                // Selected dimensions are appended as new rows, and each row's default view group
                // is filled from queryViewGroupIdByDimIds.
                List<Long> dimIds = (List<Long>) closedCallBackEvent.getReturnData();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                Map<Long, Long> viewGroupMap = new HashMap<>(16);
                viewGroupMap.putAll(DimensionViewServiceHelper.getInstance().queryViewGroupIdByDimIds(dimIds));

                // Row creation runs inside beginInit/endInit; the dimension values are set after
                // endInit so propertyChanged still runs for each new row.
                this.getModel().beginInit();

                int[] rows = this.getModel().batchCreateNewEntryRow(VIEW_ENTRY, dimIds.size());//批量插入行
                this.getModel().endInit();
                List<Integer> unLockRow = new ArrayList<>();
                for (int i = 0; i < rows.length; i++) {

                    Long dimId = dimIds.get(i);
                    // The dimension is read from the model cache to get its number for the no-view
                    // check.
                    Dimension dimension = modelCacheHelper.getDimension(dimId);
                    this.getModel().setValue(DIMENSION, dimId, rows[i]);

                    // A missing or zero view group means the dimension has no default group, and
                    // the row is unlocked unless the dimension takes no view.
                    if (viewGroupMap.get(dimId) == null || viewGroupMap.get(dimId) == 0) {
                        if (!View.NoViewDimNums.contains(dimension.getNumber())) {
                            unLockRow.add(rows[i]);
                        }
                    } else {
                        this.getModel().setValue(VIEW_GROUP, viewGroupMap.get(dimId), rows[i]);
                        unLockRow.add(rows[i]);
                    }
                }
                this.getView().updateView(VIEW_ENTRY);

                String id = this.getPageCache().get("id");
                boolean quto = false;
                if (StringUtils.isNotEmpty(id)) {
                    List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(Long.valueOf(id));
                    if (datasetIds != null && datasetIds.size() > 0) {
                        quto = true;
                    }
                }
                // Locking is applied to all rows first, then the newly added rows that got a group
                // or take views are unlocked again.
                this.setEntryLock(quto);
                // Re-enabling after setEntryLock means the new rows remain editable even when
                // datasets already use the business model.
                for (Integer integer : unLockRow) {
                    this.getView().setEnable(true, integer, new String[]{VIEW_GROUP});
                }
            }
        }
    }

    /**
     * Copies only the scenario id of each form row into new rows of the record's entry, whose
     * collection was cleared by the caller.
     */
    private void fillAppScenario(DynamicObjectCollection scenarioentry) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(SCENARIO_ENTRY);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject row = new DynamicObject(scenarioentry.getDynamicObjectType());
            row.set(APPSCENARIOT, dynamicObject.getLong("appscenario.id"));
            scenarioentry.add(row);
        }
    }

    /**
     * Copies dimension and view-group ids from the form rows into new rows of the record's entry,
     * with seq renumbered 1, 2, 3 in form order.
     */
    private void fillDimView(DynamicObjectCollection dimViewEntry, DynamicObjectCollection dynamicObjects) {
        int seq = 1;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject row = new DynamicObject(dimViewEntry.getDynamicObjectType());
            row.set("seq", seq);
            row.set(DIMENSION, dynamicObject.get("dimension.id"));
            row.set(VIEW_GROUP, dynamicObject.get("viewgroup.id"));
            dimViewEntry.add(row);
            seq++;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> qFilters = new ArrayList<>();
        // The dimension picker offers model dimensions from the cached list minus Account, Metric
        // and every dimension already in the entry, so a dimension cannot appear twice.
        if (DIMENSION.equals(key)) {
            QFilter dimQf = new QFilter(MODEL, "=", this.getModelId());
            List<String> numbers = (List<String>) SerializationUtils.fromJsonString((String) this.getPageCache().get(NUMBERLIST), List.class); //所有维度的编码
            //移除账户和度量
            numbers.remove(SysDimensionEnum.Account.getNumber());
            numbers.remove(SysDimensionEnum.Metric.getNumber());
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(VIEW_ENTRY);
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject != null && dynamicObject.get(DIMENSION) != null) {
                    numbers.remove(dynamicObject.getString("dimension.number"));
                }
            }
            QFilter numberQf = new QFilter("number", "in", numbers);
            qFilters.add(dimQf);
            qFilters.add(numberQf);
            this.setQfilters(beforeF7SelectEvent, qFilters);
        } else if (VIEW_GROUP.equals(key)) {
            // The view-group picker needs a dimension on the same row; without one the picker is
            // cancelled.
            int row = beforeF7SelectEvent.getRow();
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION, row);
            if (dimension == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "BusinessModelEditPlugin_15", "epm-eb-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long dimensionId = dimension.getLong("id");
            QFilter modelQf = new QFilter(MODEL, "=", this.getModelId());
            QFilter dimQf = new QFilter(DIMENSION, "=", dimensionId);
            // Groups are limited to the row's dimension in this model, with type "1" and a
            // non-null, non-zero defaultview.
            QFilter usageQf = new QFilter("type", "=", "1");
            QFilter defaultViewQf = new QFilter("defaultview", "is not null", "");
            defaultViewQf.and(new QFilter("defaultview", "!=", 0L));
            qFilters.add(dimQf);
            qFilters.add(modelQf);
            qFilters.add(usageQf);
            qFilters.add(defaultViewQf);
            this.setQfilters(beforeF7SelectEvent, qFilters);
        }
    }

    /**
     * Collects every dimension number of the model in query order; Long.parseLong throws on a
     * non-numeric id.
     */
    private List<String> getAllDimNumber(String modelId) {
        List<String> numbers = new ArrayList<>();
        QFilter modelQf = new QFilter(MODEL, "=", Long.parseLong(modelId));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_dimension", "number", new QFilter[]{modelQf});
        for (DynamicObject dynamicObject : dynamicObjects) {
            numbers.add(dynamicObject.getString("number"));
        }
        return numbers;
    }

    private void setQfilters(BeforeF7SelectEvent beforeF7SelectEvent, List<QFilter> qFilters) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The list starts from the filters already set on the dimension field control, whichever
        // picker is opening, and the given filters are appended.
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(DIMENSION)).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>();
        }
        qFilterList.addAll(qFilters);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change in the set is handled, so a batch of changes acts on its first row
        // only.
        ChangeData changeData = e.getChangeSet()[0];
        List<String> dims = DataSetPresetDimEnum.getAllNumber();
        if (DIMENSION.equals(key)) {
            int row = changeData.getRowIndex();
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            // Replacing a preset dimension is undone by writing the old id back, and the handler
            // returns before clearing the view group.
            if (oldValue != null && dims.contains(oldValue.getString("number"))) {
                this.getModel().setValue(DIMENSION, oldValue.getString("id"), row);
                return;
            }
            // Any other dimension change clears the view group, since a group belongs to one
            // dimension, then enables or locks the group cell by whether the new dimension takes a
            // view.
            this.getModel().setValue(VIEW_GROUP, null, row);
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(DIMENSION, row);
            if (dynamicObject != null) {
                String number = dynamicObject.getString("number");
                if (View.NoViewDimNums.contains(number)) {
                    this.getView().setEnable(false, row, new String[]{VIEW_GROUP});
                } else {
                    this.getView().setEnable(true, row, new String[]{VIEW_GROUP});
                }
            }
        }
    }

    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get(MODEL);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            if(model == null){return 0L;}
            modelId = model.getString("id");
            this.getPageCache().put(MODEL, modelId);
        }
        return Long.valueOf(modelId);
    }

    /**
     * 查询应用场景分录的同步状态
     */
    private Map<Long, String> getScanarioEntityData(Long id) {
        Map<Long, String> map = new HashMap<>(16);
        if (id == null || id == 0) {
            return map;
        }
        String sql = "select fappscenarioid,fsyncstatus from t_eb_scenarioentry where fid = " + id;
        try (DataSet ds = DB.queryDataSet("queryRef", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    if (StringUtils.isNotEmpty(row.getString("fsyncstatus"))) {
                        map.put(row.getLong("fappscenarioid"), row.getString("fsyncstatus"));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Writes each saved status back to the row of this record with the same scenario id;
     * parameters go in the order status, record id, scenario id to match the placeholders.
     */
    private void updateScenarioidSync(Map<Long, String> map) {
        if (map.size() > 0) {
            List<Object[]> adjObjs = new ArrayList<>(map.size());
            for (Map.Entry<Long, String> entry : map.entrySet()) {
                Object[] obj = new Object[3];
                obj[0] = entry.getValue();
                obj[1] = IDUtils.toLong(this.getPageCache().get("id"));
                obj[2] = entry.getKey();
                adjObjs.add(obj);
            }

            String sql = "update t_eb_scenarioentry set fsyncstatus = ? where fid = ? and fappscenarioid = ?";
            DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);
        }
    }

    /**
     * Keeps, per dimension id, a two-item list of view-group id (as string) and sync status, only
     * for rows with a non-empty status.
     */
    private Map<Long, List<Object>> getDimEntityData(Long id) {
        Map<Long, List<Object>> map = new HashMap<>(16);
        if (id == null || id == 0 ) {
            return map;
        }

        String sql = "select fdimensionid,fviewgroupid,fsyncstatus from t_eb_viewentry where fid = " + id;
        try (DataSet ds = DB.queryDataSet("queryRef", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    if (StringUtils.isNotEmpty(row.getString("fsyncstatus"))) {
                        List<Object> list = new ArrayList<>(4);
                        list.add(row.getString("fviewgroupid"));
                        list.add(row.getString("fsyncstatus"));
                        map.put(row.getLong("fdimensionid"), list);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Writes statuses back to rows matching record, dimension and view group; a null view group is
     * matched as 0. A row whose group changed in this save does not match and keeps the status the
     * save wrote.
     */
    private void updateDimSync(Map<Long, List<Object>> map) {
        if (map.size() > 0) {
            List<Object[]> adjObjs = new ArrayList<>(map.size());
            for (Map.Entry<Long, List<Object>> entry : map.entrySet()) {
                List<Object> list = entry.getValue();
                Object[] obj = new Object[4];
                obj[0] = list.get(1);
                obj[1] = IDUtils.toLong(this.getPageCache().get("id"));
                obj[2] = entry.getKey();
                Object o = list.get(0);
                if (o == null) {
                    o = 0L;
                }
                obj[3] = IDUtils.toLong(o);
                adjObjs.add(obj);
            }

            String sql = "update t_eb_viewentry set fsyncstatus = ? where fid = ? and fdimensionid = ? and fviewgroupid = ?";
            DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);
        }
    }
}

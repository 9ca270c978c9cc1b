/*
 * Backs the edit form of a data-integration scheme: it fills the header from the opener's custom
 * parameters, keeps an integration-range entry with one row per dimension, and checks the scheme
 * before save. Each range row either fixes a member range now (the scheme way, stored as display
 * text plus JSON) or leaves it to execution time (the condition way), and the member picker and
 * its close callback keep those two fields in step. Subclasses supply the range dimensions, the
 * integration type, and the dimension-mapping field, filter and views through the abstract hooks.
 * checkInterRangeInfo records each range row's view in interRangeMemberViewMap, which checkDimView
 * then compares against the mapping views, so it must run first. The page cache key
 * dataSetDimNumsCache is written when the dataset changes and read back at save to detect
 * dimensions removed from the dataset.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.IntegrationSchemeBaseInfo;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * Listens for F7 opening on the dataset and mapping fields and for binding of the range entry
 * grid, so it can filter lists and reapply per-row enablement.
 */
public abstract class AbstractDataIntegrationPlugin extends AbstractBasePlugin implements BeforeF7SelectListener,
        EntryGridBindDataListener {

    /**
     * Field and control keys shared with subclasses; INTER_RANGE_ENTRY is the range entry grid and
     * BASE_INFO_FLEX is the panel that afterBindData always hides.
     */
    protected static final String DATASET_KEY = "datasetid";
    protected static final String BIZMODEL_KEY = "bizmodel";
    protected static final String MODEL_KEY = "modelid";
    protected static final String INTER_RANGE_ENTRY = "interangeentry";
    protected static final String BASE_INFO_FLEX = "flexpanelap1";

    /**
     * Dimension number to the ids of the member mappings chosen for it; checkDimView returns at
     * once when this map is empty.
     */
    protected Map<String, Set<Long>> dimToDimMappingIdMap = new HashMap<>(16);
    /**
     * Dimension number to the view id of the first member condition in that dimension's range row,
     * filled by checkInterRangeInfo and read by checkDimView.
     */
    protected Map<String, Long> interRangeMemberViewMap = new HashMap<>(16);

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid interRangeEntryGrid = this.getControl(INTER_RANGE_ENTRY);
        // Without this listener, entryGridBindData would not run on rebinds and rows would lose
        // their scheme-or-condition enablement.
        interRangeEntryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The mapping field key comes from the subclass, so getDimMappingFieldKey must already
        // return a usable key when listeners are registered.
        addF7SelectListener(this, new String[]{DATASET_KEY, getDimMappingFieldKey()});
        addItemClickListeners("toolbarap");
        addClickListeners("rangememrange");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initBaseInfo();
    }

    private void initBaseInfo() {
        // The opener must pass baseInfo (a byte-serialized IntegrationSchemeBaseInfo), bizModelId,
        // modelId and executeSchemeId; baseInfo is dereferenced below without a null check.
        IntegrationSchemeBaseInfo baseInfo = (IntegrationSchemeBaseInfo) ObjectSerialUtil.deSerializedBytes((String) this.getCustomFormParam("baseInfo"));
        this.getModel().setValue(BIZMODEL_KEY, this.getCustomFormParam("bizModelId"));
        this.getModel().setValue(MODEL_KEY, this.getCustomFormParam("modelId"));
        this.getModel().setValue("executescheme", IDUtils.toLong(this.getCustomFormParam("executeSchemeId")));
        // New schemes default to the business model's earliest dataset, or to id 0 (an empty
        // dataset field) when the model has none.
        this.getModel().setValue(DATASET_KEY, getDefaultDataSetId());
        this.getModel().setValue("type", baseInfo.getIntegrationType().getVal());
        this.getModel().setValue("number", baseInfo.getNumber());
        this.getModel().setValue("name", baseInfo.getName());
        // Only input schemes carry a scheme type; openBaseInfoPage applies the same rule when it
        // sends the header back out.
        if(this.getDataIntegrationType() == DataIntegrationType.INPUT){
            this.getModel().setValue("schemetype",baseInfo.getSchemeType().getVal());
        }
        this.getModel().setValue("status", baseInfo.getStatus());
    }

    public Long getDefaultDataSetId() {
        // Ordered by createdate and then number, so the first row is the earliest dataset, with
        // ties going to the lower number; for example, two sets created together as A2 and A1
        // yield A1.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dataset", "id", new QFilter("businessmodel", "=", this.getBizModelId()).toArray(), "createdate, number");
        if (CollectionUtils.isNotEmpty(query)) {
            return ((DynamicObject) query.get(0)).getLong("id");
        }
        return 0L;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The header is edited only through the modal page opened by btn_baseinfo, so its inline
        // panel stays hidden.
        this.getView().setVisible(false, new String[]{BASE_INFO_FLEX});
        this.getView().setVisible(!isNewEbForm(), new String[]{DATASET_KEY});
        // Applies per-row enablement once the whole form is bound, in addition to the grid-level
        // bind listener.
        interRangeEntryBindData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_baseinfo".equals(itemKey)) {
            openBaseInfoPage();
        }
    }

    /**
     * Copies the current number, name, status and, for input schemes, scheme type into a fresh
     * IntegrationSchemeBaseInfo and opens it modally; the edited values come back through
     * baseInfoCloseCallBack.
     */
    protected void openBaseInfoPage() {
        DataIntegrationType integrationType = getDataIntegrationType();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_integration_baseinfo");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IntegrationSchemeBaseInfo baseInfo = new IntegrationSchemeBaseInfo();
        baseInfo.setIntegrationType(integrationType);
        baseInfo.setNumber((String) this.getModel().getValue("number"));
        baseInfo.setName((OrmLocaleValue) this.getModel().getValue("name"));
        baseInfo.setStatus((Boolean) this.getModel().getValue("status"));
        if(integrationType == DataIntegrationType.INPUT){
            baseInfo.setSchemeType(IntegrationSchemeType.getTypeByVal((String) this.getModel().getValue("schemetype")));
            showParameter.setCaption(ResManager.loadKDString("数据集成采集方案", "DataIntegrationBasePlugin_1", "epm-eb-formplugin"));
        }else {
            showParameter.setCaption(ResManager.loadKDString("数据集成输出方案", "DataIntegrationOutPlugin_17", "epm-eb-formplugin"));
        }
        // Serialized as bytes, which is the same form that initBaseInfo reads with
        // deSerializedBytes.
        showParameter.setCustomParam("baseInfo", ObjectSerialUtil.toByteSerialized(baseInfo));
        showParameter.setCustomParam("type", integrationType.getVal());
        showParameter.setCustomParam("source", "scheme");
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "baseInfoCloseCallBack"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String backKey = event.getActionId();
        // These action ids must match the ones given to the CloseCallBack objects in
        // interRangeMemRangeSelect and openBaseInfoPage.
        if ("interRangeMemRangeSelectCloseBack".equals(backKey)) {
            interRangeMemRangeSelectCloseBack(event);
        } else if ("baseInfoCloseCallBack".equals(backKey)) {
            baseInfoCloseCallBack(event);
        }
    }

    protected void baseInfoCloseCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // A null return means the modal closed without confirming, so nothing changes; only
        // number, name and status are written back, never the type or scheme type.
        if (returnData == null) {
            return;
        } else if (returnData instanceof IntegrationSchemeBaseInfo) {
            IntegrationSchemeBaseInfo baseInfo = (IntegrationSchemeBaseInfo) returnData;
            this.getModel().setValue("number", baseInfo.getNumber());
            this.getModel().setValue("name", baseInfo.getName());
            this.getModel().setValue("status", baseInfo.getStatus());
        }
    }

    private void interRangeMemRangeSelectCloseBack(ClosedCallBackEvent event) {
        // Any return other than a DynamicObjectCollection, such as a cancelled picker, leaves the
        // row untouched.
        if (event.getReturnData() instanceof DynamicObjectCollection) {
            DynamicObjectCollection returnData = (DynamicObjectCollection) event.getReturnData();
            List<MemberCondition> conditions = new ArrayList<>(10);
            for (DynamicObject returnDatum : returnData) {
                Long id = returnDatum.getLong("mid");
                int scope = returnDatum.getInt("scope");
                String name = returnDatum.getString("name");
                String number = returnDatum.getString("number");
                String viewId = returnDatum.getString("viewid");
                // Each picked row becomes a MemberCondition whose scope is kept as a string and
                // whose view id is set separately, because later checks read the view from the
                // first condition.
                MemberCondition memberCondition = new MemberCondition(id, number, name,
                        "", String.valueOf(scope));
                memberCondition.setViewId(viewId);
                conditions.add(memberCondition);
            }
            // Both the readable text and the JSON are stored; the JSON is what
            // checkInterRangeInfo, the picker reopen and updateIntegrationRangeEntry parse later.
            this.getModel().setValue("rangememrange", conditions.toString());
            this.getModel().setValue("rangememrangejson", SerializationUtils.toJsonString(conditions));
        }
    }

    /**
     * Fails when a scheme-way row has no member range, and for dimensions with views records the
     * first condition's view; for example, an Entity row whose JSON starts with viewid 123 puts
     * Entity to 123.
     */
    protected void checkInterRangeInfo() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INTER_RANGE_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                String dimNum = object.getString("rangedimnum");
                String way = object.getString("rangegetvalway");
                String memRange = object.getString("rangememrangejson");
                if (DataIntegrationGetValType.SCHEME.getVal().equals(way)) {
                    if (StringUtils.isEmpty(memRange)) {
                        throw new KDBizException(ResManager.loadKDString("集成范围分录信息存在按采集方案取值的维度未指定成员范围。", "DataIntegrationBasePlugin_4", "epm-eb-formplugin"));
                    }
                    if (!View.NoViewDimNums.contains(dimNum)) {
                        List<MemberCondition> members = (List<MemberCondition>) ObjectSerialUtil.parseObject(memRange, new TypeReference<List<MemberCondition>>() {
                        });
                        interRangeMemberViewMap.put(dimNum, IDUtils.toLong(members.get(0).getViewId()));
                    }
                }
            }
        }
    }

    /**
     * Each mapped dimension must resolve to a single view that belongs to the business model's
     * view group for that dimension and, if a range view was recorded, equals it; for example,
     * mapping views {5} with group views [5, 7] pass against range view 5 but fail against 7.
     */
    protected void checkDimView() {
        if (this.dimToDimMappingIdMap.isEmpty()) {
            return;
        }
        IModelCacheHelper cacheHelper = getIModelCacheHelper();
        Map<String, List<Long>> viewGroupViewsMap = cacheHelper.getViewGroupViewsByBusModel(getBizModelId());
        Map<String, Set<Long>> dimMappingViewMap = DataIntegrationQueryService.getInstance().getDimMappingView(this.dimToDimMappingIdMap, cacheHelper);
        for (Map.Entry<String, Set<Long>> entry : dimMappingViewMap.entrySet()) {
            String dimNumber = entry.getKey();
            Set<Long> viewIds = entry.getValue();
            // Dimensions whose mappings yield no view are not checked at all.
            if(CollectionUtils.isEmpty(viewIds)){
                continue;
            }
            String dimName = cacheHelper.getDimension(dimNumber).getName();
            // Two or more distinct views among the chosen mappings for one dimension are rejected
            // before the view-group test.
            if(viewIds.size() > 1){
                throw new KDBizException(ResManager.loadResFormat("维度“%1”的选择的维度成员映射的视图不一致，请检查。",
                        "GLDataIntegrationPlugin_25", "epm-eb-formplugin",
                        new Object[]{dimName}));
            }
            Long viewId = viewIds.iterator().next();
            if(viewGroupViewsMap.get(dimNumber) != null && viewGroupViewsMap.get(dimNumber).contains(viewId)){
                if(interRangeMemberViewMap.containsKey(dimNumber) && !IDUtils.equals(interRangeMemberViewMap.get(dimNumber), viewId)){
                    throw new KDBizException(ResManager.loadResFormat("维度“%1”的选择的维度成员映射与集成范围所选成员的视图不一致，请检查。",
                            "GLDataIntegrationPlugin_26", "epm-eb-formplugin",
                            new Object[]{dimName}));
                }
            }else {
                throw new KDBizException(ResManager.loadResFormat("维度“%1”的选择的维度成员映射的视图不在当前方案业务模型的视图组内，请检查。",
                        "GLDataIntegrationPlugin_24", "epm-eb-formplugin",
                        new Object[]{dimName}));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        if ("rangememrange".equals(sourceKey)) {
            interRangeMemRangeSelect();
        }

    }

    /**
     * Opens the custom range picker for the focused row; condition-way rows and rows without a
     * dimension do nothing, because their range is chosen at execution time.
     */
    protected void interRangeMemRangeSelect() {
        String getValWay = (String) this.getModel().getValue("rangegetvalway");
        if (DataIntegrationGetValType.CONDITION.getVal().equals(getValWay)) {
            return;
        }
        String dimNum = (String) this.getModel().getValue("rangedimnum");
        if (StringUtils.isEmpty(dimNum)) {
            return;
        }
        // A view fixed by the dimension mapping takes priority over every other view source and
        // also switches off view choice in the picker.
        Long dimView = getDimMappingEntryView(dimNum);
        String memRangeJson = (String) this.getModel().getValue("rangememrangejson");
        Long bizModelId = getBizModelId();
        IModelCacheHelper modelCache = getIModelCacheHelper();
        // Starts from the business model's view for the dimension, which an existing range's first
        // condition view overrides below.
        Long viewId = modelCache.getViewsByBusModelIncludeBase(bizModelId).get(dimNum);
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(new CloseCallBack(this, "interRangeMemRangeSelectCloseBack"));
        param.setNeedPermCheck(true);
        param.setBizModelId(bizModelId);
        param.setDatasetId(getDatasetId());
        param.setEnableView(IDUtils.isNull(dimView));
        EASDataIntegrationUtil.setF7PermParam(param, modelCache.getModelobj().getId(), isInput());
        if (StringUtils.isNotEmpty(memRangeJson)) {
            List<MemberCondition> memberConditions = (List<MemberCondition>) ObjectSerialUtil.parseObject(memRangeJson, new TypeReference<List<MemberCondition>>() {
            });
            if (CollectionUtils.isNotEmpty(memberConditions)) {
                String viewId1 = memberConditions.get(0).getViewId();
                viewId = IDUtils.toLong(viewId1);
            }
            // Existing conditions are passed in so that the picker opens with the current range
            // preselected.
            param.setCon_list(memberConditions);
        }
        // For example, with no mapping view and stored JSON viewid 88 the picker uses view 88,
        // while a mapping view of 42 forces view 42 whatever the JSON holds.
        CustomF7utils.openCustomF7Range(getModelId(), dimNum, IDUtils.isNull(dimView) ? viewId : dimView, this.getView(), param);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propKey = event.getProperty().getName();
        // Assumes both F7 fields open as lists, since the show parameter is cast to
        // ListShowParameter.
        ListFilterParameter filterParameter = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter();
        if (DATASET_KEY.equals(propKey)) {
            // Datasets are limited to those of the form's model and business model.
            QFilter qFilter = new QFilter("model", "=", this.getModelId())
                    .and("businessmodel", "=", this.getBizModelId());
            filterParameter.getQFilters().add(qFilter);
        }else if (getDimMappingFieldKey().equals(propKey)) {
            dimMemMappingBeforeF7(event);
        }
    }

    /**
     * The subclass filter is added to the mapping control's own filters; a null filter cancels the
     * F7, and a missing control leaves the list unfiltered.
     */
    protected void dimMemMappingBeforeF7(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        final BasedataEdit dimMappingControl = getControl(getDimMappingFieldKey());
        if(dimMappingControl == null){
            return;
        }
        QFilter dimMappingFilter = getDimMappingFilter();
        if(dimMappingFilter == null){
            event.setCancel(true);
            return;
        }
        List<QFilter> qFilters = dimMappingControl.getQFilters();
        if(qFilters == null){
            // Falls back to a new list when the control has no filters of its own.
            qFilters = new ArrayList<>(16);
        }
        qFilters.add(dimMappingFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if ("rangegetvalway".equals(propName)) {
            getValWayChanged();
        } else if ("rangememrange".equals(propName)) {
            interRangeMemberScopeChange();
        } else if (DATASET_KEY.equals(propName)) {
            // Recaches the new dataset's dimension numbers so that checkDataSetDimDeleted at save
            // compares against the dataset as it was when chosen.
            getOrCacheDataSetDimNums(getDatasetId());
        }
    }

    protected void interRangeMemberScopeChange() {
        // Clearing the display text also drops the JSON, so a blank range cannot keep stale
        // conditions that checkInterRangeInfo would accept.
        String value = (String) this.getModel().getValue("rangememrange");
        if (StringUtils.isEmpty(value)) {
            this.getModel().setValue("rangememrangejson", null);
        }
    }

    /**
     * Resets the focused row's range when its way changes: condition shows the execution-time text
     * and drops the JSON, and scheme clears the text so that a range must be picked.
     */
    protected void getValWayChanged() {
        EntryGrid entryGrid = this.getControl(INTER_RANGE_ENTRY);
        int focusRow = entryGrid.getEntryState().getFocusRow();
        Object value = this.getModel().getValue("rangegetvalway", focusRow);
        // Writes between beginInit and endInit do not raise further property-change events, so
        // updateView is needed afterwards to push them to the client.
        this.getModel().beginInit();
        if (DataIntegrationGetValType.CONDITION.getVal().equals(value)) {
            this.getModel().setValue("rangememrange", ResManager.loadKDString("执行时选择此维度范围", "DataIntegrationBasePlugin_5", "epm-eb-formplugin"), focusRow);
            this.getModel().setValue("rangememrangejson", null);
        } else {
            this.getModel().setValue("rangememrange", null, focusRow);
        }
        this.getModel().endInit();
        this.getView().updateView(INTER_RANGE_ENTRY);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        String entryKey = entryGrid.getEntryKey();
        if (INTER_RANGE_ENTRY.equals(entryKey)) {
            interRangeEntryBindData();
        }
    }

    /**
     * The row counter follows entry order, so only scheme-way rows have an editable range; for
     * example, ways [scheme, condition] enable row 0 and lock row 1.
     */
    protected void interRangeEntryBindData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INTER_RANGE_ENTRY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            int row = 0;
            for (DynamicObject object : entryEntity) {
                String way = object.getString("rangegetvalway");
                getView().setEnable(DataIntegrationGetValType.SCHEME.getVal().equals(way), row++,
                        new String[]{"rangememrange"});
            }
        }
    }

    /**
     * Rebuilds the range entry from the subclass's dimensions, carrying over each old row's way
     * and range by dimension number; old rows with a blank dimension are dropped.
     */
    protected void updateIntegrationRangeEntry(boolean dataSetChanged) {
        List<Dimension> dimensions = getIntegrationRangeDimensions();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INTER_RANGE_ENTRY);
        Map<String, DynamicObject> previousData = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                String dimNumber = object.getString("rangedimnum");
                if (StringUtils.isEmpty(dimNumber)) {
                    continue;
                }
                previousData.put(dimNumber, object);
            }
        }
        // Old rows are indexed before deletion, and previousData keeps the references that are
        // read while the new rows are filled.
        this.getModel().deleteEntryData(INTER_RANGE_ENTRY);
        this.getModel().beginInit();
        if (CollectionUtils.isNotEmpty(dimensions)) {
            int[] index = this.getModel().batchCreateNewEntryRow(INTER_RANGE_ENTRY, dimensions.size());
            int i = 0;
            for (Dimension dimension : dimensions) {
                String dimNumber = dimension.getNumber();
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(INTER_RANGE_ENTRY, index[i++]);
                rowEntity.set("rangedimid", dimension.getId());
                rowEntity.set("rangedimnum", dimNumber);
                rowEntity.set("rangedimname", dimension.getName());
                // After a dataset change the Account row is never carried over and falls to the
                // default text; for example, with old Entity and Account rows and new dimensions
                // [Entity, Account, Period], only Entity keeps its range.
                boolean isDataSetChangedAccountDim = dataSetChanged && "Account".equals(dimNumber);
                DynamicObject object = previousData.get(dimNumber);
                if (object != null && !isDataSetChangedAccountDim) {
                    String way = object.getString("rangegetvalway");
                    rowEntity.set("rangegetvalway", way);
                    if (DataIntegrationGetValType.CONDITION.getVal().equals(way)) {
                        rowEntity.set("rangememrange", ResManager.loadKDString("执行时选择此维度范围", "DataIntegrationBasePlugin_5", "epm-eb-formplugin"));
                        continue;
                    }
                    String memRangeJson = object.getString("rangememrangejson");
                    if (StringUtils.isNotEmpty(memRangeJson)) {
                        List<MemberCondition> members = (List<MemberCondition>) ObjectSerialUtil.parseObject(memRangeJson, new TypeReference<List<MemberCondition>>() {
                        });
                        // The text is rebuilt from the parsed list, in the same toString form that
                        // the picker's close callback writes.
                        rowEntity.set("rangememrange", members.toString());
                    }
                    rowEntity.set("rangememrangejson", memRangeJson);
                    continue;
                }
                // New dimensions, and Account after a dataset change, get the execution-time text
                // while their way is left at the field default.
                rowEntity.set("rangememrange", ResManager.loadKDString("执行时选择此维度范围", "DataIntegrationBasePlugin_5", "epm-eb-formplugin"));
            }
        }
        this.getModel().endInit();
        this.getView().updateView(INTER_RANGE_ENTRY);
    }

    /**
     * When a dimension's view changes, clears its scheme-way range if the first stored condition
     * names a different view; for example, stored viewid 10 against new view 12 empties both range
     * fields.
     */
    protected void clearIntegrationRangeEntryWhenViewChange(String dimNum, Long viewId) {
        if (StringUtils.isEmpty(dimNum)) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INTER_RANGE_ENTRY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        DynamicObject dynamicObject = null;
        for (DynamicObject object : entryEntity) {
            // Only the first row with the matching dimension number is considered.
            if (dimNum.equals(object.getString("rangedimnum"))) {
                dynamicObject = object;
                break;
            }
        }
        if (dynamicObject != null) {
            String way = dynamicObject.getString("rangegetvalway");
            if (DataIntegrationGetValType.CONDITION.getVal().equals(way)) {
                return;
            }
            String memRangeJson = dynamicObject.getString("rangememrangejson");
            if (StringUtils.isNotEmpty(memRangeJson)) {
                List<MemberCondition> members = (List<MemberCondition>) ObjectSerialUtil.parseObject(memRangeJson, new TypeReference<List<MemberCondition>>() {
                });
                if (CollectionUtils.isNotEmpty(members)) {
                    String viewId1 = members.get(0).getViewId();
                    if(!IDUtils.toLong(viewId1).equals(viewId)){
                        dynamicObject.set("rangememrangejson", null);
                        dynamicObject.set("rangememrange", null);
                    }
                }
            }
        }
        this.getView().updateView(INTER_RANGE_ENTRY);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing the form never prompts about unsaved changes.
        e.setCheckDataChange(Boolean.FALSE);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the save operation runs the checks; any exception from them is shown as a tip,
        // cancels the save and is logged with its stack trace.
        if (args.getSource() instanceof FormOperate) {
            String operation = ((FormOperate) args.getSource()).getOperateKey();
            if ("save".equals(operation)) {
                try {
                    beforeDoSave();
                } catch (Exception e) {
                    this.getView().showTipNotification(e.getMessage());
                    args.setCancel(true);
                    log.error(CommonServiceHelper.getStackTraceStr(e));
                }
            }
        }
    }

    /**
     * Subclasses can extend this; the shown order checks dataset dimensions before the number and
     * name.
     */
    protected void beforeDoSave() {
        checkDataSetDimDeleted();
        checkNumberName();
    }

    /**
     * Rejects saving if any dimension cached when the dataset was chosen is gone from it now; for
     * example, cached {Entity, Account, Version} against current {Entity, Account} fails naming
     * Version. It is skipped when there is no dataset or the cache is empty.
     */
    protected void checkDataSetDimDeleted() {
        long datasetId = getDatasetId();
        if (IDUtils.isEmptyLong(datasetId)) {
            return;
        }
        Set<String> cacheDataSetDimNums = getOrCacheDataSetDimNums(null);
        if (CollectionUtils.isEmpty(cacheDataSetDimNums)) {
            return;
        }
        Map<String, Dimension> dimensionMap = getIModelCacheHelper().getDimensionMap(Long.valueOf(datasetId));
        for (String cacheDataSetDimNum : cacheDataSetDimNums) {
            if (!dimensionMap.containsKey(cacheDataSetDimNum)) {
                throw new KDBizException(ResManager.loadResFormat("维度“%1”在数据集中不存在，请重新选择数据集刷新界面或退出后重进。", "DataIntegrationBasePlugin_9",
                        "epm-eb-formplugin", cacheDataSetDimNum));
            }
        }
    }

    /**
     * A non-null id writes the cache (an empty set for an empty id) and returns an empty set, and
     * only a null id reads the cached set back, so callers that need the values must pass null.
     */
    protected Set<String> getOrCacheDataSetDimNums(Long dataSetId) {
        if (dataSetId != null) {
            if (IDUtils.isEmptyLong(dataSetId)) {
                this.getPageCache().put("dataSetDimNumsCache", SerializationUtils.serializeToBase64(new HashSet<>(0)));
            } else {
                Set<String> dataSetDimNums = new HashSet<>(getIModelCacheHelper().getDimensionMap(dataSetId).keySet());
                this.getPageCache().put("dataSetDimNumsCache", SerializationUtils.serializeToBase64(dataSetDimNums));
            }
        } else {
            String dataSetDimNumsCache = this.getPageCache().get("dataSetDimNumsCache");
            if (StringUtils.isNotEmpty(dataSetDimNumsCache)) {
                return (Set<String>) SerializationUtils.deSerializeFromBase64(dataSetDimNumsCache);
            }
        }
        return new HashSet<>(0);
    }

    protected void checkNumberName() {
        String number = (String) this.getModel().getValue("number");
        // The rule check returns a message only when the number breaks the rule, so a non-blank
        // result aborts the save.
        String checkNumber = NumberCheckUtils.checkNumberRule(number);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(checkNumber)) {
            throw new KDBizException(checkNumber);
        }
        Long id = (Long)this.getModel().getValue("id");
        QFilter qf = new QFilter("number", "=", number);
        qf.and(new QFilter("modelid.id", "=", getModelId()));
        // Existing records exclude themselves from the uniqueness test within the model, while a
        // new record with a null or zero id does not.
        if(id != null && id > 0L){
            qf.and(new QFilter("id", "!=", id));
        }
        boolean exists = QueryServiceHelper.exists("eb_integration", qf.toArray());
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("存在相同编码。", "DataIntegrationBasePlugin_2", "epm-eb-formplugin"));
        }

        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        // A name that is blank in the current locale counts as missing, even if other locales hold
        // text.
        if (name == null || org.apache.commons.lang3.StringUtils.isBlank(name.getLocaleValue())) {
            throw new KDBizException(ResManager.loadKDString("请输入名称。", "DataIntegrationBasePlugin_3", "epm-eb-formplugin"));
        }
    }

    /**
     * Unchecked cast: the caller's expected type is not verified here, so a mismatch surfaces as a
     * ClassCastException at the caller; an empty F7 value throws.
     */
    protected <T> T getPropValueOfF7Obj(String f7Key, String propName) {
        DynamicObject f7Obj = (DynamicObject) this.getModel().getValue(f7Key);
        if (f7Obj == null) {
            throw new KDBizException("value of " + f7Key + " is null。");
        }
        Object val = f7Obj.get(propName);
        return (T) val;
    }

    /**
     * The model, business model and dataset getters return 0 rather than null for an empty field,
     * so callers test ids with IDUtils helpers.
     */
    @Override
    public Long getModelId() {
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL_KEY);
        if (modelObj != null) {
            return modelObj.getLong("id");
        }
        return 0L;
    }

    public String getBizModelKey() {
        return BIZMODEL_KEY;
    }

    public Long getBizModelId() {
        DynamicObject object = (DynamicObject) this.getModel().getValue(BIZMODEL_KEY);
        if (object != null) {
            return object.getLong("id");
        }
        return 0L;
    }

    protected long getDatasetId() {
        DynamicObject datasetObj = (DynamicObject) this.getModel().getValue(DATASET_KEY);
        if (datasetObj != null) {
            return datasetObj.getLong("id");
        }
        return 0L;
    }

    /**
     * Package-private hooks, so subclasses must live in this package; getDimMappingFilter may
     * return null to cancel the mapping F7, and an empty getDimMappingEntryView result lets the
     * range picker choose its own view.
     */
    abstract List<Dimension> getIntegrationRangeDimensions();

    abstract DataIntegrationType getDataIntegrationType();

    abstract QFilter getDimMappingFilter();

    abstract String getDimMappingFieldKey();

    abstract String getDimMappingEntryKey();

    abstract Long getDimMappingEntryView(String dimNumber);

    abstract Long getpointTarEntryView(String dimNumber);

    /**
     * Decides the scheme-type handling, the captions and the F7 permission parameter for input
     * schemes.
     */
    protected boolean isInput(){
        return this.getDataIntegrationType() == DataIntegrationType.INPUT;
    }
}

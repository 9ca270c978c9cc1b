/*
 * Base list plugin for data-analysis forms. It keeps a chain of model, business-model and dataset
 * pickers, and a "dimensions" entry grid with one row per dimension plus the members chosen for
 * it. The business-model and dataset lookups are filtered by the selections above them. Clicking
 * "members" opens a member picker for the focused row, pre-checked from that row's hidden "data"
 * JSON. The picker's close callback writes the result back as JSON into "data" and as readable
 * names into "members". getMembers and getMemberNums later read the JSON back per dimension, and
 * the page cache holds a number-to-id map of the loaded dimensions.
 */
package kd.epm.eb.formplugin.dataanalyse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this same instance to the
 * model, busmodel and dataset fields, and beforeF7Select then dispatches by field name.
 */
public abstract class BgBaseDataPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * Set lazily by getModelCacheHelper and only assigned while still null, so the first model id
     * used fixes the helper for the life of this plugin instance.
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Page-cache key under which cacheDimension1 stores, and getCacheDimension1 reads, a JSON map
     * from dimension number to dimension id.
     */
    private static final String CACHE_DIMENSION = "cache_dimension";

    /**
     * Action id given to the member picker's CloseCallBack; closedCallBack switches on it to route
     * the picker result to updateMemberData.
     */
    public static final String CLOSE_BACK_SELECTMEMBERS = "selectmembers";

    /**
     * When the argument is null or empty by IDUtils.isNull, this falls back to the form's own
     * model id; a later call with a different id still returns the helper built on the first call.
     */
    public IModelCacheHelper getModelCacheHelper(Long modelId) {
        if (null == modelCacheHelper) {
            if (IDUtils.isNull(modelId)) {
                modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            } else {
                modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }
        }
        return modelCacheHelper;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks go to itemClick, and clicks on the "members" field go to click,
        // which opens the member picker.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("members");

        BasedataEdit basedataEdit;
        // The casts assume the three controls are basedata fields; registering this instance makes
        // every F7 open on them pass through beforeF7Select.
        basedataEdit = (BasedataEdit) this.getControl("model");
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = (BasedataEdit) this.getControl("busmodel");
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = (BasedataEdit) this.getControl("dataset");
        basedataEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyKey = e.getProperty().getName();
        switch (propertyKey) {
            case "model":
                beforeF7Select_model(e);
                break;
            case "busmodel":
                beforeF7Select_busModel(e);
                break;
            case "dataset":
                beforeF7Select_dataset(e);
                break;
            default:
                break;
        }
    }

    protected void beforeF7Select_model(BeforeF7SelectEvent event) {
        PluginUtils.setModelFilter(event, getView());
    }

    protected void beforeF7Select_busModel(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Starts from the filters already on the control and appends a model filter; with no model
        // chosen getModelId yields 0L, so the list is filtered on model id 0.
        List<QFilter> filters = ((BasedataEdit) event.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(new QFilter("model", "=", getModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }

    protected void beforeF7Select_dataset(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit) event.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(new QFilter("model", "=", getModelId()));
        // Datasets are narrowed by both the model and the business model, each falling back to 0L
        // when not yet chosen.
        filters.add(new QFilter("businessmodel", "=", getBusModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Base handling runs first; the model, busmodel and dataset hooks below are empty and
        // exist for subclasses to override.
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        switch (propertyKey) {
            case "model":
                propertyChanged_model(e);
                break;
            case "busmodel":
                propertyChanged_busModel(e);
                break;
            case "dataset":
                propertyChanged_dataset(e);
                break;
            case "members":
                propertyChanged_members(e);
                break;
            default:
                break;
        }
    }

    protected void propertyChanged_model(PropertyChangedArgs event) {
    }

    protected void propertyChanged_busModel(PropertyChangedArgs event) {
    }

    protected void propertyChanged_dataset(PropertyChangedArgs event) {
    }


    /**
     * Only the first change entry is inspected, and the row cleared is the grid's focused row
     * rather than a row taken from the change data.
     */
    protected void propertyChanged_members(PropertyChangedArgs event) {
        ChangeData[] datas = event.getChangeSet();
        if (datas != null && datas.length > 0) {
            ChangeData data = datas[0];
            if (data != null) {
                // When the member text is cleared, the hidden JSON in "data" must go too, or
                // getMembers and the next picker open would still see the old ids.
                if (data.getNewValue() == null || "".equals(data.getNewValue())) {
                    //清空data 缓存
                    EntryGrid entry = this.getControl("dimensions");
                    this.getModel().setValue("data", null, entry.getEntryState().getFocusRow());
                }
            }
        }
    }

    /**
     * Returns the new value of the first change entry, or null when there is no change set, it is
     * empty, or that value is null.
     */
    protected Object getPropertyChangedValue(PropertyChangedArgs event) {
        if (event == null || event.getChangeSet() == null) {
            return null;
        }
        ChangeData[] data = event.getChangeSet();
        if (data != null && data.length > 0) {
            ChangeData changeData = data[0];
            if (changeData.getNewValue() != null) {
                return changeData.getNewValue();
            }
        }
        return null;
    }

    /**
     * Looks up, under the given model, the business model whose number equals the annual-budget
     * enum's number, and puts it into "busmodel"; a null model leaves the field untouched.
     */
    protected void setDefaultBusModel(DynamicObject model){
        if (model == null) return;

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", model.getLong("id"));
        builder.add("number", "=", BizModelEnum.AUNNALBUDGET.getNumber());
        DynamicObject busModel =BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", "id, name, number", builder.toArrays());
        this.getModel().setValue("busmodel", busModel);
    }

    /**
     * Both arguments are required; the dataset picked is the one numbered "default" under that
     * model and business model.
     */
    protected void setDefaultDataset(DynamicObject model, DynamicObject busModel) {
        if (model == null || busModel == null) {
            return;
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", model.getLong("id"));
        builder.add("businessmodel", "=", busModel.getLong("id"));
        builder.add("number", "=", "default");

        DynamicObject dataset = BusinessDataServiceHelper.loadSingleFromCache("eb_dataset", "id, name, number",
                builder.toArrays());
        this.getModel().setValue("dataset", dataset);
    }

    protected DynamicObject getBizModel() {
        return (DynamicObject) this.getModel().getValue("model");
    }

    /**
     * Returns 0L rather than null when no model is chosen, which is why callers test the id with
     * IDUtils.isNull.
     */
    @Override
    public Long getModelId() {
        DynamicObject model = getBizModel();
        return model != null ? model.getLong("id") : 0L;
    }

    protected DynamicObject getBusModel() {
        return (DynamicObject) this.getModel().getValue("busmodel");
    }

    protected Long getBusModelId() {
        DynamicObject busModel = getBusModel();
        return busModel != null ? busModel.getLong("id") : 0L;
    }

    protected DynamicObject getDataset() {
        return (DynamicObject) this.getModel().getValue("dataset");
    }

    protected Long getDatasetId() {
        DynamicObject dataset = getDataset();
        return dataset != null ? dataset.getLong("id") : 0L;
    }

    /**
     * When the model is set but not an EB model and no dataset is given, the grid is only emptied.
     * Otherwise the grid is rebuilt between beginInit and endInit, and updateView pushes it to the
     * client. A null model leaves the grid empty.
     */
    protected void loadDimension(DynamicObject model, DynamicObject dataset) {
        if (model != null && !BizModel.isEBByModel(model)&& dataset == null) {
            this.getModel().deleteEntryData("dimensions");
            return;
        }

        IDataModel dataModel = this.getModel();
        dataModel.beginInit();
        dataModel.deleteEntryData("dimensions");

        if (model != null) {
            IModelCacheHelper modelCache = getModelCacheHelper(model.getLong("id"));
            List<Dimension> dimensions;
            // Without a dataset all of the model's dimensions are listed; with one, only the
            // dimensions the cache helper returns for that dataset id.
            if(dataset == null){
                dimensions = modelCache.getDimensionList();
            }else{
                dimensions = modelCache.getDimensionList(dataset.getLong("id"));
            }

            if (dimensions != null) {
                // The number-to-id cache is refreshed with the same list that fills the grid, so
                // cached numbers match the grid rows.
                cacheDimension1(this.getPageCache(), dimensions);
                // Rows are created in one batch, and row i of the returned index array receives
                // dimensions.get(i), so grid order follows the list order.
                int[] rows = dataModel.batchCreateNewEntryRow("dimensions", dimensions.size());
                int rowCount = rows.length;
                for (int i = 0; i < rowCount; i++) {
                    Dimension dimension = dimensions.get(i);
                    dataModel.setValue("dimid", dimension.getId(), rows[i]);
                    dataModel.setValue("dimname", dimension.getName(), rows[i]);
                    dataModel.setValue("dimnumber", dimension.getNumber(), rows[i]);
                }
            }
        }
        dataModel.endInit();
        this.getView().updateView("dimensions");
    }

    /**
     * The old entry is removed before the empty check, so an empty or null list leaves no cache at
     * all. If two dimensions share a number, the later id overwrites the earlier one.
     */
    public static void cacheDimension1(IPageCache pageCache, List<Dimension> dimensions) {
        if (pageCache == null) {
            return;
        }
        pageCache.remove(CACHE_DIMENSION);
        if (dimensions == null || dimensions.isEmpty()) {
            return;
        }
        Map<String, Long> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (Dimension dimension : dimensions) {
            dimensionMap.put(dimension.getNumber(), dimension.getId());
        }
        pageCache.put(CACHE_DIMENSION, SerializationUtils.toJsonString(dimensionMap));
    }
    /**
     * Keeps the given dimensions whose numbers appear in the cached map, in the order of the given
     * list. For example, cached {Entity, Account} and input [Entity, Period, Account] give
     * [Entity, Account]. Null is returned when the cache is absent, which differs from an empty
     * result.
     */
    public static List<Dimension> getCacheDimension1(IPageCache pageCache, List<Dimension> dimensions){
        if(pageCache == null || dimensions == null){
            return null;
        }

        String jsonStr = pageCache.get(CACHE_DIMENSION);
        if (StringUtils.isNotEmpty(jsonStr)) {
            // Only the map's keys are used here; the cached ids are ignored.
            Map<String, Long> dimensionMap = (Map<String, Long>) SerializationUtils.fromJsonString(jsonStr, LinkedHashMap.class);
            if (dimensionMap != null) {
                // 获取缓存的维度
                return dimensions.stream().filter(d -> dimensionMap.containsKey(d.getNumber())).collect(Collectors.toList());
            }
        }
        return null;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case "members":
                click_selectMembers();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the picker with the ids currently selected on this form, using the default
     * multi-select and no view flag.
     */
    protected void click_selectMembers() {
        selectMembers(this.getView(), this.getModel(), this, this.getModelId(), this.getBusModelId(), this.getDatasetId());
    }

    /**
     * Convenience overload: multi-select on, enableView off.
     */
    public static void selectMembers(IFormView view, IDataModel model, IFormPlugin plugin, Long modelId, Long busModelId, Long datasetId) {
        selectMembers(view, model, plugin, modelId, busModelId, datasetId, true);
    }

    public static void selectMembers(IFormView view, IDataModel model, IFormPlugin plugin, Long modelId, Long busModelId, Long datasetId, boolean multipleF7) {
        selectMembers(view, model, plugin, modelId, busModelId, datasetId, multipleF7, false);
    }

    public static void selectMembers(IFormView view, IDataModel model, IFormPlugin plugin, Long modelId, Long busModelId,
                                     Long datasetId, boolean multipleF7, boolean enableView) {
        // Does nothing when there is no view, no data model or no model id; a missing focused row
        // produces a tip instead.
        if (view == null || model == null || IDUtils.isNull(modelId)) {
            return;
        }
        EntryGrid entry = view.getControl("dimensions");
        DynamicObject entryData = model.getEntryRowEntity("dimensions", entry.getEntryState().getFocusRow());
        if (entryData == null) {
            view.showTipNotification(ResManager.loadKDString("请选择一个维度。", "BgDataAnalysePlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String dimNumber = entryData.getString("dimnumber");

        // Only a null business-model id is derived: from the dataset when one is given, else 0L. A
        // 0L argument passes through unchanged.
        if (null == busModelId) {
            if (datasetId != null) {
                busModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
            } else {
                busModelId = 0L;
            }
        }

        Set<Long> ids = Sets.newLinkedHashSet();
        // Ids already stored in the row's JSON are passed as the picker's preselection, so
        // reopening shows the current choice checked.
        String memberStr = entryData.getString("data");
        if (StringUtils.isNotEmpty(memberStr)) {
            List<JSONObject> jsonList = JSON.parseArray(memberStr, JSONObject.class);
            if (jsonList != null && !jsonList.isEmpty()) {
                ids.addAll(jsonList.stream().map(obj -> IDUtils.toLong(obj.getString("id"))).collect(Collectors.toSet()));
            }
        }

        // A given dataset is used alone; otherwise every dataset of the business model is passed
        // to the picker.
        List<Long> datasetIds = new ArrayList<>();
        if (!IDUtils.isNull(datasetId)) {
            datasetIds.add(datasetId);
        } else {
            datasetIds.addAll(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(busModelId));
        }

        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setMultiSelect(multipleF7);
        f7Param.setBusModelId(busModelId);
        f7Param.setDatasetIds(datasetIds);
        f7Param.setSelectIds(ids);
        // For the AuditTrail dimension the picker also lists members that are not enabled.
        if ("AuditTrail".equals(dimNumber)) {
            f7Param.setShowNotEnable(true);
        }
        f7Param.setHideDecompose(false);
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
            f7Param.setEnableView(true);
        }
        f7Param.setEnableView(enableView);
        // The picker result arrives later in closedCallBack of the given plugin under
        // CLOSE_BACK_SELECTMEMBERS.
        NewF7Utils.openF7(view, f7Param, new CloseCallBack(plugin, CLOSE_BACK_SELECTMEMBERS));
    }


    /**
     * Each verify method shows a tip and returns false when its id is absent, which includes the
     * 0L the getters return for an empty field.
     */
    protected boolean verifyModel() {
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "BgDataAnalysePlugin_5",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    protected boolean verifyBusModel() {
        Long busModelId = getBusModelId();
        if (IDUtils.isNull(busModelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "BgDataAnalysePlugin_4",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    protected boolean verifyDataset() {
        Long datasetId = getDatasetId();
        if (IDUtils.isNull(datasetId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据集", "BgDataAnalysePlugin_6",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Null return data, as when the picker is closed without confirming, leaves the grid
        // unchanged.
        if (evt.getReturnData() == null) {
            return;
        }
        switch (evt.getActionId()) {
            case CLOSE_BACK_SELECTMEMBERS:
                updateMemberData(getView(), evt.getReturnData());
                break;
            default:
                break;
        }
    }

    /**
     * Any object other than a ListSelectedRowCollection leaves both values null, which clears the
     * focused row. For members A and B, data becomes a two-item JSON array of id, number and name,
     * and the display becomes "A, B". An empty collection yields "[]" and "".
     */
    public static void updateMemberData(IFormView view, Object obj) {
        String data = null;
        String memberShow = null;
        if (obj instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection members = (ListSelectedRowCollection) obj;
            List<JSONObject> _members = new ArrayList<>(16);
            StringBuilder name = new StringBuilder();
            for (ListSelectedRow member : members) {
                JSONObject json = new JSONObject();

                json.fluentPut("id", member.getPrimaryKeyValue())
                        .fluentPut("number", member.getNumber())
                        .fluentPut("name", member.getName());
                _members.add(json);
                name.append(member.getName()).append(", ");
            }
            // Trims the trailing ", " left after the last name; it is skipped when nothing was
            // appended.
            if (name.length() > 2)
                name.setLength(name.length() - 2);
            data = JSON.toJSONString(_members);
            memberShow = name.toString();
        }
        EntryGrid entry = view.getControl("dimensions");
        int rowIndex = entry.getEntryState().getFocusRow();
        // Both values go to the grid's focused row, the same row selectMembers read when it opened
        // the picker.
        view.getModel().setValue("data", data, rowIndex);
        view.getModel().setValue("members", memberShow, rowIndex);
    }

    protected Map<String, Set<Long>> getMembers(){
        return getMembers(getModel());
    }

    /**
     * Every grid row gets a key, even with no members selected (an empty set). Ids come from the
     * "id" fields of the row's JSON via IDUtils.toLong.
     */
    public static Map<String, Set<Long>> getMembers(IDataModel dataModel) {
        Map<String, Set<Long>> memberMap = new HashMap<>(16);

        DynamicObjectCollection dimensions = dataModel.getEntryEntity("dimensions");
        if (dimensions != null) {
            for (DynamicObject dimension : dimensions) {
                Set<Long> memberSet = new HashSet<>(16);
                memberMap.put(dimension.getString("dimnumber"), memberSet);

                String json = dimension.getString("data");
                if (kd.bos.util.StringUtils.isNotEmpty(json)) {
                    List<JSONObject> jsonList = JSON.parseArray(json, JSONObject.class);
                    for (JSONObject jsonObj : jsonList) {
                        memberSet.add(IDUtils.toLong(jsonObj.getString("id")));
                    }
                }
            }
        }
        return memberMap;
    }

    protected Map<String, Set<String>> getMemberNums() {
        return getMemberNums(getModel());
    }

    /**
     * Unlike getMembers, rows whose "data" is empty get no key at all, so callers must allow for
     * missing dimensions.
     */
    public static Map<String, Set<String>> getMemberNums(IDataModel dataModel) {
        Map<String, Set<String>> memberMap = new HashMap<>(16);

        DynamicObjectCollection dimensions = dataModel.getEntryEntity("dimensions");
        if (dimensions != null) {
            for (DynamicObject dimension : dimensions) {
                Set<String> memberSet = new HashSet<>(16);

                String json = dimension.getString("data");
                if (kd.bos.util.StringUtils.isNotEmpty(json)) {
                    List<JSONObject> jsonList = JSON.parseArray(json, JSONObject.class);
                    for (JSONObject jsonObj : jsonList) {
                        memberSet.add(jsonObj.getString("number"));
                    }
                    memberMap.put(dimension.getString("dimnumber"), memberSet);
                }
            }
        }
        return memberMap;
    }

}

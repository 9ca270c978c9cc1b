/*
 * Runs a form that lets a user choose members for each dimension, query the matching FMONEY cells
 * of a model's cube, show them in a result grid and clear the selected cells. afterCreateNewData
 * puts the model id in the page cache and builds a filter entry with one row per model dimension
 * except Scenario and Process. It also builds the result columns, mapping custom dimensions to
 * generic dim1, dim2… columns and caching that mapping as JSON. The query reads filter rows in
 * entry order, and result keys are placed by that same order. Clearing rebuilds each selected
 * row's full coordinate from the result columns and writes it back with a null value.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class OlapDataClear extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(OlapDataClear.class);

    private static final String FILTER_ENTITY = "filterentity";
    private static final String COLUMN_DIM_NAME = "dimname";
    private static final String COLUMN_DIM_NUMBER = "dimnumber";
    private static final String COLUMN_MEM_NAME = "memname";
    private static final String COLUMN_MEM_NUMBER = "memnumber";

    private static final String COLUMN_DATA = "data";
    private static final String RESULT_ENTITY = "resultentity";
    private static final String CACHE_MODEL = "modelCache";
    private static final String CACHE_DEFINE_DIMKEYS = "defineDimKeys";

    private static final String BTN_QUERY = "btn_query";
    private static final String BTN_CLEAR = "btn_clear";
    /**
     * These dimensions get no filter row, and on clear they take the fixed members in ignoreDimMap
     * instead of a value read from the grid.
     */
    private static final List<String> ignoreDimArr = new ArrayList<>(Arrays.asList("Scenario", "Process"));
    private static final Map<String, Object> ignoreDimMap = new HashMap<>();

    static {
        ignoreDimMap.put("Scenario", "NoScenario");
        ignoreDimMap.put("Process", "IRpt");
    }

    private static final Boolean BOOL_TRUE = Boolean.TRUE;
    private static final Boolean BOOL_FALSE = Boolean.FALSE;

    /**
     * The only measure queried, so the first key of every result is this measure's value.
     */
    private static final String FMONEY = "FMONEY";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners("toolbarap");
        this.addClickListeners(new String[]{"memname"});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Without the "model" parameter the method stops before anything is cached or built.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        if(modelId == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系","OlapDataClear_0", "epm-eb-formplugin"));
            return;
        }
        getPageCache().put(CACHE_MODEL, String.valueOf(modelId));
        IModelCacheHelper modelContext = getModelCacheHelper(modelId);
        Model model = modelContext.getModelobj();
        List<Dimension> dimensionList;
        // EB models use the full dimension list and hide "panel". Other models get an empty list,
        // so the filter has no rows and only the data column shows, with bizrange and bizmodel
        // made required instead.
        if (model.isModelByEB()) {
            dimensionList = modelContext.getDimensionList();
            this.getView().setVisible(BOOL_FALSE, "panel");
        } else {
            dimensionList = new ArrayList<>(0);
            setBaseDataEditMustInput();
        }
        buildFilterEntity(dimensionList);
        buildResultEntity(dimensionList);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case BTN_QUERY:
                // Needed because buildResultData appends rows but writes from index 0. With 3 old
                // rows and 2 new results, the new data would overwrite rows 0 and 1 while the
                // appended rows 3 and 4 stayed empty.
                clearEntryData(RESULT_ENTITY);
                handleQueryData();
                break;
            case BTN_CLEAR:
                if(!checkIfSelection()){
                    return;
                }
                handleClearData();
                break;
            default: break;
        }

    }

    private boolean checkIfSelection(){
        EntryGrid entryGrid = (EntryGrid) getControl(RESULT_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据。","OlapDataClear_1", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    private void handleQueryData(){
        List<MembersKey> olapDataList = queryOlapData();
        List<MembersKey> olapDataListFilter = filterResultNullData(olapDataList);

        buildResultData(olapDataListFilter);
    }

    private void clearEntryData(String entryId){
        int entryRowCount = this.getModel().getEntryRowCount(entryId);
        if (entryRowCount > 0) {
            this.getModel().deleteEntryData(entryId);
        }
    }

    /**
     * Drops result keys whose first element, the cell value, is null; a null input list yields an
     * empty list.
     */
    private List<MembersKey> filterResultNullData(List<MembersKey> olapDataList){
        if(olapDataList == null ){
            return new ArrayList<>();
        }
        List<MembersKey> olapDataListFilter = new ArrayList<>();
        for(MembersKey membersKey : olapDataList){
            Object[] keys = membersKey.getKeys();
            if(keys == null || keys[0]==null){
                continue;
            }
            olapDataListFilter.add(membersKey);
        }
        return olapDataListFilter;
    }

    /**
     * 按过滤分录中的维度和成员查询多维数据
     */
    private List<MembersKey> queryOlapData(){
        // Each filter row adds its dimension to the query in entry order. A row with member
        // numbers also restricts that dimension, for example "E01,E02" filters it to those two
        // members, while an empty row leaves the dimension unrestricted.
        IModelCacheHelper modelContext = getModelCacheHelper(IDUtils.toLong( getPageCache().get(CACHE_MODEL)));
        Model model = modelContext.getModelobj();
        Dataset dataset = new Dataset(model.getId(),model.getNumber());

        // 数据过滤条件
        SelectCommandInfo query = new SelectCommandInfo();

        int filterEntryRowCount = getModel().getEntryRowCount(FILTER_ENTITY);
        for(int i =0;i<filterEntryRowCount;i++){
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(FILTER_ENTITY, i);
            String dimNumber = entryRowEntity.getString(COLUMN_DIM_NUMBER);
            query.addDims(dimNumber);

            String numberListStr = (String)getModel().getValue(COLUMN_MEM_NUMBER,i);
            if(StringUtils.isEmpty(numberListStr)){
                continue;
            }
            String[] numbers = numberListStr.split(",");
            query.addFilter(dimNumber,numbers);
        }

        query.addMeasures(FMONEY);

        List<MembersKey> memberResult = ShrekOlapServiceHelper.queryData(model, dataset, query);
        return memberResult;
    }

    /**
     * Cached per plugin instance: the modelId argument only matters on the first call, and later
     * calls return the same helper.
     */
    private IModelCacheHelper modelCacheHelper = null;

    public IModelCacheHelper getModelCacheHelper(Long modelId){
        if(modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    private void handleClearData(){

        IDataModel dataModel = this.getModel();
        EntryGrid entryGrid = (EntryGrid) this.getControl(RESULT_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        List<DynamicObject> modifyDynamicObjects = new ArrayList<>(selectRows.length);
        if(selectRows.length == 0){
            return;
        }
        for(int selectRow : selectRows){
            DynamicObject entryRowEntity = dataModel.getEntryRowEntity(RESULT_ENTITY, selectRow);
            // Marks the cleared rows in the grid as text; the cube write itself happens in
            // updateOlapData.
            entryRowEntity.set(COLUMN_DATA, "null");
            modifyDynamicObjects.add(entryRowEntity);
        }
        updateOlapData(modifyDynamicObjects);

        this.getView().updateView("resultentity");
    }

    /**
     * 更新数据
     * @param modifyDynamicObjects
     */
    private void updateOlapData(List<DynamicObject> modifyDynamicObjects){
        // One coordinate is built per row over every model dimension, in getDimensionList order,
        // not just the filtered ones, so the values must be readable from the row's columns.
        if(modifyDynamicObjects == null ) return;

        IModelCacheHelper modelContext = getModelCacheHelper(this.getModelId());
        Model model = modelContext.getModelobj();

        Dataset dataset = new Dataset(model.getId(),model.getNumber());
        List<Dimension> dimKeys = modelContext.getDimensionList();
        if (dimKeys == null){
            return;
        }
        List<String> dimNumberValueList = null;
        // Maps a custom dimension number to its generic column key (e.g. dim1). Preset dimensions
        // are absent, so their number is used as the column key.
        Map<String,String> map = (Map<String,String>)SerializationUtils.fromJsonString(getPageCache().get(CACHE_DEFINE_DIMKEYS), HashMap.class);
        String dimNumber = "";
        String dimNumberValue = "";

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.add("begin-clear-data.");
        stats.addInfo("user:" + UserUtils.getUserName() + "; userId:" + UserUtils.getUserId());
        // One save handle serves all rows and is closed by try-with-resources once the loop ends.
        try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveData(model, dataset, modelContext.getDimensionNums(), ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
            for(DynamicObject dynamicObject : modifyDynamicObjects){
                dimNumberValueList = new ArrayList<>(dimKeys.size());
                for(Dimension dim:dimKeys){
                    dimNumber = dim.getNumber();
                    // The remapped key is also used for the Scenario/Process check below.
                    if( null != map.get(dimNumber)){
                        dimNumber = map.get(dimNumber);
                    }

                    // 情景维度和流程维度使用固定成员
                    if(ignoreDimArr.contains(dimNumber)){
                        dimNumberValue = ignoreDimMap.get(dimNumber).toString();
                    }else{
                        // A raw key with no newline is kept whole, because lastIndexOf returns -1
                        // and substring starts at 0.
                        dimNumberValue = dynamicObject.getString(dimNumber);
                        // a result row shows "name\r\nnumber" (buildResultData): the cube takes the number
                        dimNumberValue = dimNumberValue.substring(dimNumberValue.lastIndexOf('\n') + 1);
                    }

                    dimNumberValueList.add(dimNumberValue);
                }
                // Each coordinate is added with a null value, which is what this clear writes into
                // the cube.
                shrekOlapSave.add(dimNumberValueList.toArray(new String[0]), null);
            }

        }
        // Reached only if no exception escapes the save block, so a failed save logs no end entry.
        stats.add("end-clear-data.");
        log.info(stats.toString());

    }


    /**
     * Rows are filled between beginInit and endInit, and the grid is refreshed once at the end.
     * rowIndex assumes the result entry was emptied first.
     */
    private void buildResultData(List<MembersKey> olapDataList){

        if(olapDataList.isEmpty()){
            return;
        }
        int rowIndex = 0;
        String prop;
        Map<String,String> map = (Map<String,String>)SerializationUtils.fromJsonString(getPageCache().get(CACHE_DEFINE_DIMKEYS), HashMap.class);

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(FILTER_ENTITY);

        IModelCacheHelper modelCacheHelper = getModelCacheHelper(this.getModelId());
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();

        IDataModel model = this.getModel();
        model.beginInit();
        this.getModel().batchCreateNewEntryRow(RESULT_ENTITY,olapDataList.size());
        for(MembersKey membersKey : olapDataList){
            Object[] keys = membersKey.getKeys();
            DynamicObject dynamicObject = model.getEntryRowEntity(RESULT_ENTITY, rowIndex++);

            // Key 0 goes to the data column, and key i goes to the column of filter row i-1. With
            // filter rows Entity and Account and keys [100.0, "E01", "A01"], data becomes 100.0
            // and the Entity column becomes "name\r\nE01".
            int length = keys.length;
            for(int i=0;i<length;i++){
                String value = null;
                if(i==0){
                    prop = COLUMN_DATA;
                }else{
                    prop = ((DynamicObject)entryEntity.get(i-1)).get(COLUMN_DIM_NUMBER).toString();

                    Dimension dimension = dimensionMap.get(prop);
                    if(null!=dimension){
                        // If the dimension or member is not found in the cache, the raw key is
                        // written instead of "name\r\nnumber".
                        Member member = dimension.getStructOfMember((String) keys[i]);
                        if(null!=member){
                            value = member.getName() +"\r\n"+ member.getNumber();
                        }
                    }
                }

                // Custom dimensions are written to their generic dim column, matching how
                // buildResultEntity named them.
                if( null != map.get(prop)){
                    prop = map.get(prop);
                }
                dynamicObject.set(prop,value != null? value : keys[i]);
            }
        }
        this.getModel().endInit();
        this.getView().updateView("resultentity");

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case COLUMN_MEM_NAME:
                openMemberF7();
                break;
            default: break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only returned selections are handled; a picker closed without data changes nothing.
        Object returnData = evt.getReturnData();
        if(returnData == null){
            return;
        }
        ListSelectedRowCollection data = (ListSelectedRowCollection)returnData;
        List<String> numbers = new ArrayList<>(data.size());
        List<String> names = new ArrayList<>(data.size());
        for(ListSelectedRow datum : data){
            numbers.add(datum.getNumber());
            names.add(datum.getName());
        }

        // The action id is the filter row index that openMemberF7 passed as the callback id.
        int row = Integer.parseInt(actionId);

        // Numbers and names are joined in the same order, so position n in each list refers to the
        // same member.
        this.getModel().setValue(COLUMN_MEM_NUMBER, String.join(",", numbers), row);
        this.getModel().setValue(COLUMN_MEM_NAME, String.join(",", names), row);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String key = ((Control)e.getSource()).getKey();
        Object value = e.getValue();
        // When the member names are emptied, the numbers are emptied too, so the query no longer
        // filters that dimension. The row-less setValue form is used here.
        if("memname".equals(key)) {
            if(value.toString().length()==0){
                this.getModel().setValue(COLUMN_MEM_NUMBER, "");
            }
        }
    }

    /**
     * Rows are created in dimension-list order. That order decides which result key maps to which
     * column.
     */
    private void buildFilterEntity(List<Dimension> dimensionList){
        IDataModel dataModel = this.getModel();

        for(Dimension dim:dimensionList){
            Dimension dimension = dim;
            // 过滤掉情景维度和流程维度的
            if(ignoreDimArr.contains(dimension.getNumber())){
                continue;
            }

            int rowIndex = dataModel.createNewEntryRow(FILTER_ENTITY);
            DynamicObject row = dataModel.getEntryRowEntity(FILTER_ENTITY, rowIndex);
            row.set(COLUMN_DIM_NAME, dimension.getName());
            row.set(COLUMN_DIM_NUMBER, dimension.getNumber());
        }
        this.getView().updateView(FILTER_ENTITY);
    }

    /**
     * Preset dimensions show the column keyed by their lowercase number. Custom dimensions are
     * numbered from 1 in list order, so two custom dimensions become dim1 and dim2, headed by
     * their names.
     */
    private void buildResultEntity(List<Dimension> dimensionList){

        IFormView iFormView = this.getView();
        EntryGrid control = (EntryGrid) getControl(RESULT_ENTITY);

        // 构建之前，关闭所有的列，
        List<Control> controls = control.getControls();
        // Every column is hidden first, so only the columns for this model's dimensions and the
        // data column end up visible.
        iFormView.setVisible(BOOL_FALSE, controls.stream().map(Control::getKey).toArray(String[]::new));

        // 给明细前端字段定义的字典（key:维度编码，value:前端虚拟字段key）
        Map<String,String> defineKeys = new HashMap<>(16);

        // 如果存在自定义维度的情况，控制自定义维度可视，以及转换前端用于展示的字段key
        int defineIndex=1;
        for(Dimension dimension: dimensionList){
            if(dimension.isPreset()){
                iFormView.setVisible(BOOL_TRUE, dimension.getNumber().toLowerCase());
                continue;
            }else{
                // 自定义维度
                String defineDimKey = "dim"+defineIndex;
                iFormView.setVisible(BOOL_TRUE,defineDimKey);
                control.setColumnProperty(defineDimKey,"header",new LocaleString(dimension.getName()));
                defineKeys.put(dimension.getNumber(),defineDimKey);
                defineIndex++;
            }
        }

        // 设置数据列可见
        iFormView.setVisible(BOOL_TRUE, COLUMN_DATA);
        // buildResultData and updateOlapData read this mapping back to pick column keys.
        getPageCache().put(CACHE_DEFINE_DIMKEYS,SerializationUtils.toJsonString(defineKeys));

    }

    /**
     * 非EB体系时基础资料设置必填。
     */
    private void setBaseDataEditMustInput(){
        // Applies only to non-EB models, whose filter entry stays empty.
        BasedataEdit bizrange = (BasedataEdit) this.getControl("bizrange");
        bizrange.setMustInput(true);
        bizrange = (BasedataEdit) this.getControl("bizmodel");
        bizrange.setMustInput(true);
    }

    /**
     * Does nothing when no filter row has focus.
     */
    private void openMemberF7() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(FILTER_ENTITY);
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if(focusRow < 0){
            return;
        }
        long modelId = getModelId();
        String dimNumber = this.getModel().getValue(COLUMN_DIM_NUMBER,focusRow).toString();
        String memNumbers = this.getModel().getValue(COLUMN_MEM_NUMBER,focusRow).toString();

        // Opens a multi-select picker on the focused row's dimension that returns ListSelectedRow
        // items.
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());

        if(memNumbers.length() > 0) {
            // The row's current member numbers are looked up to preselect their ids in the picker;
            // the cache context is removed after the lookup.
            List<Member> members = ModelCacheContext.getOrCreate(modelId).getMembers(dimNumber, null, Arrays.asList(memNumbers.split(",")));
            Set<Long> collect = members.stream().map(m -> m.getId()).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(collect)) {
                f7Param.setSelectIds(collect);
            }
            ModelCacheContext.remove();
        }
        // For the AuditTrail dimension the picker also lists members that are not enabled.
        if(SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)){
            f7Param.setShowNotEnable(true);
        }
        // 显示分解和预算占用两个勾选项
        f7Param.setHideDecompose(false);
        f7Param.setHideBudgetOccupation(false);
        // The focus row is passed as the callback id so closedCallBack knows which row to fill.
        NewF7Utils.openF7(this.getView(),f7Param,new CloseCallBack(this,String.valueOf(focusRow)));
    }

    @Override
    public Long getModelId() {
        // Parses the id stored by afterCreateNewData, so it relies on that method having cached a
        // model id.
        return Long.valueOf(getPageCache().get(CACHE_MODEL));
    }
}

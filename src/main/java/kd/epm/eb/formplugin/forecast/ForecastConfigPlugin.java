/*
 * Builds a dialog in which each dimension of a forecast's dataset shows one selected member, lets
 * the user change some of them, and on OK returns the final dimension-number-to-member-number map
 * to the caller. afterCreateNewData copies the caller's parameters into the page cache, which
 * every later handler reads from. The panel layout, dynamic entity properties and default values
 * are then built from the cached dimension list. getEntityType registers the same dimension
 * properties on a clone of the entity type, and onGetControl supplies the runtime controls for the
 * generated keys. Member changes made through the F7 picker or by direct edits are written back
 * into the cached dim_member map.
 */
package kd.epm.eb.formplugin.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.IconEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.forecast.helper.ForecastPanelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 智能预测
 */
public class ForecastConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener {
    /**
     * Key of the outer flex panel that holds each dimension's sub-panel. It is also stored as the
     * container key on every DimensionItem built in loadAllDim.
     */
    private static final String DIM_POOL = "dimpool";
    /**
     * Page-cache key for the JSON list of DimensionItem objects. loadAllDim fills it on first use.
     */
    private static final String ALL_DIM = "all_dim";

    /**
     * Prefix of the dimension field keys that isCustomItem accepts. Keys that also end with _id
     * are excluded from that check.
     */
    private static final String PREFIX_CUSTOM_ITEM = "cus_item_";
    /**
     * Prefix of lock-icon control keys, followed by the lower-cased dimension number. The page
     * cache also stores each icon's editable state under the same key.
     */
    private static final String VECTOR_SUFFIX = "vector_";
    /**
     * Appended to the lower-cased dimension number to name each dimension's sub-panel.
     */
    private static final String FLEX_SUFFIX = "_pool";

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        long modelId = IDUtils.toLong(formShowParameter.getCustomParam("model"));
        long bizModelId = IDUtils.toLong(formShowParameter.getCustomParam("bizmodel"));
        long datasetId = IDUtils.toLong(formShowParameter.getCustomParam("dataset"));
        String dimNumJson = (String) formShowParameter.getCustomParam("dim_member");
        String dimViewJson = (String) formShowParameter.getCustomParam("dim_view");

        // The caller's parameters go into the page cache because getModelId, getAllDimNum and the
        // view lookups all read them from there. dim_member is a JSON map from dimension number to
        // member number, and dim_view maps dimension number to view id.
        this.getPageCache().put("model", String.valueOf(modelId));
        this.getPageCache().put("bizmodel", String.valueOf(bizModelId));
        this.getPageCache().put("dataset", String.valueOf(datasetId));
        this.getPageCache().put("dim_member", dimNumJson);
        this.getPageCache().put("dim_view", dimViewJson);
        // Runs after the cache is filled, since loading the dimension list needs the model and
        // dataset ids, and setting default values needs dim_member.
        this.initDimPool();

    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners("btn_ok", "btn_cancel");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propName = e.getProperty().getName();
        if(isCustomItem(propName)) {

            // This model filter is added to the event after the picker is opened, and it is added
            // even when no dimension matches the field.
            QFilter qFilter = new QFilter("model", "=", this.getModelId());

            DimensionItem dimItem = findItemByKey(propName);
            if(dimItem != null){

                String dimNumber = dimItem.getNumber();

                String bizModelId = this.getPageCache().get("bizmodel");
                Long modelId = this.getModelId();
                Long dataSetId = IDUtils.toLong(this.getPageCache().get("dataset"));

                // 视图处理：视图id查询，前台仍然以id为准
                long viewId = this.getViewId(dimNumber);

                // Opens a single-select member picker for the field's dimension, scoped to the
                // business model and dataset, with the cached view id (0 when none) fixed and view
                // switching off. The callback id is the field key, which closedCallBack uses to
                // write the choice back.
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                f7Param.setBusModelId(IDUtils.toLong(bizModelId));
                f7Param.setDatasetId(dataSetId);
                f7Param.setEnableView(false);
                f7Param.setViewId(viewId);
                f7Param.setReturnAllData(true);
                f7Param.setCutTree(false);

                NewF7Utils.openF7(e, f7Param, new CloseCallBack(this, propName));
            }

            e.addCustomQFilter(qFilter);
        }

    }

    // 基类中使用
    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Finds the dimension whose field key equals the control key and returns that dimension's
        // number.
        DimensionItem dimItem = this.findItemByKey(controlKey);
        return dimItem.getNumber();
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if("btn_ok".equals(ctrlKey)){
            // Returns the cached map from dimension number to member number, which holds every
            // change stored through cacheDimNum.
            this.getView().returnDataToParent(this.getAllDimNum());
            this.getView().close();

        }else if("btn_cancel".equals(ctrlKey)){
            this.getView().close();

        } else if(isVectorKey(ctrlKey)){
            // The cached value for an icon key is true only after an unlock. A missing value
            // parses as false, so the first click always asks for confirmation. When the value is
            // true, the click locks again directly: the field is disabled and the value becomes
            // false.
            boolean lock = Boolean.parseBoolean(this.getPageCache().get(ctrlKey));
            if(lock){
                this.isLock(ctrlKey, true);
            } else{
                this.getView().showConfirm(ResManager.loadKDString("样本数据来源将对预测结果产生影响，确定要修改吗？", "ForecastConfigPlugin_1",  "epm-eb-formplugin",
                        new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ctrlKey, this));
            }
        }
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if(isCustomItem(key)) {
            // Only the first change in the set is read. A cleared field gives null and leaves the
            // cached member unchanged.
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();

            DimensionItem dimItem = this.findItemByKey(key);
            if(dimItem == null || newVal == null) {
                return;
            }

            this.cacheDimNum(dimItem.getNumber(), newVal.getString("number"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The action id is the field key passed to CloseCallBack in beforeF7Select.
        if(isCustomItem(actionId) && evt.getReturnData() != null && evt.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection members = (ListSelectedRowCollection) evt.getReturnData();

            if(CollectionUtils.isNotEmpty(members)) {
                // Only the first selected row is used. Its dimension number comes from the row's
                // data map, and the field is set to the row's primary key.
                ListSelectedRow member = members.get(0);
                String dimNumber = String.valueOf(member.getDataMap().get("dimNumber"));
                String memberNumber = member.getNumber();
                this.cacheDimNum(dimNumber, memberNumber);

                this.getModel().setValue(actionId, member.getPrimaryKeyValue());
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // Unlocking happens only when the user answers Yes; any other answer leaves the field
        // disabled.
        if(isVectorKey(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.isLock(key, false);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Adds the dimension properties to a clone rather than to the original entity type,
            // then hands the clone back through the event. A clone failure is rethrown as
            // KDException.
            MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        if(isCustomItem(ctrlKey)) {

            DimensionItem dimItem = this.findItemByKey(ctrlKey);
            if(dimItem == null) {
                return;
            }

            // Dimension fields get a base-data control with this plugin as the F7 listener, so
            // beforeF7Select can open the member picker for them.
            BasedataEdit edit = ForecastPanelHelper.createBaseDataCtl(ctrlKey, this.getModel(), this.getView());
            edit.addBeforeF7SelectListener(this);
            e.setControl(edit);

        } else if(isVectorKey(ctrlKey)){

            // Lock icons get an IconEdit whose clicks reach click() through this plugin.
            IconEdit edit = new IconEdit();
            edit.setKey(ctrlKey);
            edit.setModel(this.getModel());
            edit.setView(this.getView());
            edit.addClickListener(this);

            e.setControl(edit);
        }
    }

    private void registerDynamicProps(MainEntityType mainEntityType ){

        // Returns early only on null; an empty list simply registers nothing.
        List<DimensionItem> dimItems = this.getAllDimension();
        if(dimItems == null){
            return ;
        }

        // A null argument, as passed from initDimPool, means the page's current data entity type.
        if(mainEntityType == null){
            mainEntityType = this.getModel().getDataEntityType();
        }

        for(DimensionItem item : dimItems){
            String fieldKey = item.getFieldKey();
            String baseDataEntity = item.getMemberModel();
            // 为每个维度注册动态属性
            ForecastPanelHelper.registerComplexProp(mainEntityType, fieldKey, baseDataEntity);
        }

    }

    private boolean isCustomItem(String controlKey){
        if(controlKey == null) {
            return false;
        }
        // For example, cus_item_abc passes, while cus_item_abc_id and any key without the prefix
        // do not.
        return controlKey.startsWith(PREFIX_CUSTOM_ITEM) && !controlKey.endsWith("_id");
    }

    private boolean isVectorKey(String controlKey){
        if(controlKey == null) {
            return false;
        }
        return controlKey.startsWith(VECTOR_SUFFIX);
    }


    private void initDimPool(){

        // The fields are created first, and their properties are registered before
        // setDefaultValue, which sets values on those field keys.
        this.initDimPanel();

        registerDynamicProps( null );

        this.setDefaultValue();
    }


    private void initDimPanel(){
        final FlexPanelAp flexPanelAp = ForecastPanelHelper.createFlexPanel(DIM_POOL);

        List<DimensionItem> allDims = this.getAllDimension();

        // The account dimension, if present, is added first; the loop below adds the rest in list
        // order and skips it.
        Optional<DimensionItem> account = allDims.stream().filter(dim -> {
            return SysDimensionEnum.Account.getNumber().equals(dim.getNumber());
        }).findFirst();

        // 科目维度排在最前
        account.ifPresent(dimensionItem -> initFlexPanel(flexPanelAp, dimensionItem));

        for(DimensionItem item : allDims){
            if(!SysDimensionEnum.Account.getNumber().equals(item.getNumber())){
                initFlexPanel(flexPanelAp, item);
            }
        }

        // The whole pool is built as metadata and then pushed to the view as one control update.
        ForecastPanelHelper.updateControlMetadata(this.getView(), DIM_POOL, flexPanelAp.createControl());
    }

    private void initFlexPanel(FlexPanelAp flexPanelAp, DimensionItem item){
        final String number = item.getNumber();
        // A dimension numbered ABC gets the sub-panel abc_pool and, if it is lockable, the icon
        // vector_abc.
        final FlexPanelAp dimFlexPanelAp = ForecastPanelHelper.createFlexPanel1(number.toLowerCase() + FLEX_SUFFIX);
        final String fieldKey = item.getFieldKey();

        FieldAp fieldAp = ForecastPanelHelper.createBaseDataFieldAp(
                dimFlexPanelAp, fieldKey, item.getName(), item.getMemberModel());

        if(SysDimensionEnum.DataType.getNumber().equals(number) || SysDimensionEnum.Version.getNumber().equals(number)){
            // 数据类型、版本 提示在默认设置中修改
            this.setTips(fieldAp);
        }

        // Every dimension field starts disabled; only dimensions with a lock icon can later be
        // enabled.
        this.getView().setEnable(false, fieldKey);

        // 实体、自定义维度 可锁定
        boolean isLock = SysDimensionEnum.Entity.getNumber().equals(number) || isUserDefineDimension(number);
        // Entity and user-defined dimensions get a lock icon. All other fields stay read-only on
        // this form.
        if(isLock){
            ForecastPanelHelper.createVectorFieldAp(dimFlexPanelAp,VECTOR_SUFFIX + number.toLowerCase());
        }

        flexPanelAp.getItems().add(dimFlexPanelAp);
    }

    /**
     * 维度成员 从缓存中设置
     */
    private void setDefaultValue() {
        final Map<String, String> allDimNum = this.getAllDimNum();
        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        final List<DimensionItem> allDimension = this.getAllDimension();
        for (DimensionItem d : allDimension) {
            final String fieldKey = d.getFieldKey();
            final String dimNumber = d.getNumber();

            // Looks up the member by the number cached for this dimension, in the dimension's
            // cached view (0 when none), and stores the member id in the field. A missing member
            // stops with an error naming the dimension and the number.
            final Member member = modelCache.getMember(dimNumber, this.getViewId(dimNumber), allDimNum.get(dimNumber));
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("维度：%1的成员%2已经不存在。",
                        "ForecastConfigPlugin_2", "epm-eb-formplugin", new Object[]{dimNumber, allDimNum.get(dimNumber)}));
            }

            this.getModel().setValue(fieldKey, member.getId());
            this.getView().updateView(fieldKey);
        }
    }

    private void setTips(FieldAp fieldAp){
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        ctlTips.setTriggerType("hover");
        ctlTips.setContent(new LocaleString(ResManager.loadKDString("如有需要，请在智能预测->默认设置中修改。", "ForecastConfigPlugin_0", "epm-eb-formplugin", new Object[0])));
        ctlTips.setLink(false);
        fieldAp.setCtlTips(ctlTips);
    }



    private long getViewId(String dimNumber ){
        Map<String, Long> viewMap = this.getViewMap();
        Long viewId = viewMap.get(dimNumber);
        // Dimensions absent from dim_view fall back to view 0.
        if(viewId == null){
            viewId = 0L;
        }
        return viewId;
    }

    private Map<String, Long> getViewMap() {
        String dimViewStr = this.getPageCache().get("dim_view");
        if(StringUtils.isEmpty(dimViewStr)){
            return Collections.emptyMap();
        }
        JSONObject dimView = JSON.parseObject(dimViewStr);

        // Each JSON value is converted with IDUtils.toLong, so the map holds Long view ids keyed
        // by dimension number.
        return dimView.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> IDUtils.toLong(v.getValue())));
    }

    private DimensionItem findItemByKey(String key){
        List<DimensionItem> allDimension = this.getAllDimension();
        // Matches the field key exactly; returns null when no dimension has that key.
        Optional<DimensionItem> optional = allDimension.stream().filter(d -> d.getFieldKey().equals(key)).findFirst();
        return optional.orElse(null);
    }

    private DimensionItem findItemByDimNumber(String dimNumber){
        List<DimensionItem> allDimension = this.getAllDimension();
        // Matches ignoring case because lock-icon keys carry the lower-cased dimension number.
        Optional<DimensionItem> optional = allDimension.stream().filter(d -> d.getNumber().equalsIgnoreCase(dimNumber)).findFirst();
        return optional.orElse(null);
    }

    private List<DimensionItem> getAllDimension(){
        // The list is parsed from JSON on every call, so each caller gets a new list.
        String allDim = this.getPageCache().get(ALL_DIM);
        if(StringUtils.isEmpty(allDim)){
            return this.loadAllDim();
        }

        return JSON.parseArray(this.getPageCache().get(ALL_DIM), DimensionItem.class);
    }

    private List<DimensionItem> loadAllDim(){
        Long modelId = this.getModelId();
        // Without a model id nothing is loaded or cached, so later calls try the load again.
        if(modelId == 0L){
            return Collections.emptyList();
        }
        Long dataSetId = this.getDataSetId();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);

        List<DimensionItem> itemList = new ArrayList<>(dimensionList.size());
        for(Dimension d : dimensionList){
            // The budget period dimension is left out, so it gets no field, panel or default
            // value.
            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(d.getNumber())){
                continue;
            }
            DimensionItem dimensionItem = new DimensionItem(d.getId(), d.getName(), d.getNumber(), d.getMemberModel(), d.getSeq(), DIM_POOL);
            itemList.add(dimensionItem);
        }
        this.getPageCache().put(ALL_DIM, JSON.toJSONString(itemList));
        return itemList;
    }

    @Override
    public Long getModelId(){
        return IDUtils.toLong(this.getPageCache().get("model"));
    }

    private Long getDataSetId(){
        return IDUtils.toLong(this.getPageCache().get("dataset"));
    }

    private Map<String, String> getAllDimNum() {
        // Parsed fresh from the dim_member cache entry on each call; changes reach the cache only
        // through cacheDimNum.
        return (Map<String, String>) JSON.parseObject(this.getPageCache().get("dim_member"), Map.class);
    }

    private void cacheDimNum(String dimNumber, String memberNumber){
        Map<String, String> allDimNum = this.getAllDimNum();
        // Reads, changes and writes back the whole map: the new member number replaces any earlier
        // one for that dimension.
        allDimNum.put(dimNumber, memberNumber);
        this.getPageCache().put("dim_member", JSON.toJSONString(allDimNum));
    }

    // 自定义维度
    private boolean isUserDefineDimension(String dimNumber){
        // True when the member tree model for the dimension number is the user-defined member
        // tree.
        return "epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber));
    }

    private void isLock( final String ctrlKey, boolean lock ){
        // The icon is rebuilt with one of two icon classes chosen by lock. The dimension is found
        // by stripping the prefix from the key, so vector_abc looks up abc.
        VectorAp vectorFieldAp = ForecastPanelHelper.createVectorFieldAp(ctrlKey, lock ? "kdfont kdfont-suoding5" : "kdfont kdfont-jiesuo3");
        DimensionItem item = this.findItemByDimNumber(ctrlKey.replace(VECTOR_SUFFIX, ""));
        if(item != null){
            // Locking disables the field and unlocking enables it.
            this.getView().setEnable(!lock, item.getFieldKey());
        }

        // Stores the opposite of lock, so the cache holds true while the field is editable;
        // click() reads this value to decide its next action.
        this.getPageCache().put(ctrlKey, String.valueOf(!lock));
        getView().updateControlMetadata(ctrlKey, vectorFieldAp.createControl());
    }
}

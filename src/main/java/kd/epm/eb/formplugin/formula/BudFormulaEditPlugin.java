/*
 * Drives a dialog that edits a budget formula: the user picks a model, a dataset and one member
 * for each dimension of that dataset, and the formula goes back to the parent view as text. On
 * creation, any formula passed in the form parameter "formula" is parsed and written into the
 * fields. Picking a dataset rebuilds which member fields are shown, and confirming checks the
 * fields and builds a BudFormulaConfig from them. The map from field key to dimension number lives
 * in the page cache under "refDimKeyMap" and is read by loading, F7 setup and confirming, next to
 * a per-dimension map of chosen view ids. Each member field has a "<key>var" checkbox; when
 * ticked, the member is written as "@".
 */
package kd.epm.eb.formplugin.formula;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.formula.AcctFormulaParser;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.DimMemberF7SelInfo;
import kd.epm.eb.common.formula.BudFormulaConfig;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.DimViewMember;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

public class BudFormulaEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    private static final Log log = LogFactory.getLog(BudFormulaEditPlugin.class);

    //baseDataF7容器panel关键字
    private static final String f7containerKey = "f7container";

    /**
     * Keys of the member F7 fields: eleven fixed dimension keys plus userdim1 to userdim9 for
     * custom dimensions. Each key also names a "<key>var" checkbox and a "<key>panel" container,
     * which the code below builds by appending the suffix.
     */
    private final static Set<String> baseDataKeys = Sets.newHashSet("account","year","period","metric","currency","entity","datatype"
                                                    ,"version","audittrail","changetype","internalcompany","userdim1","userdim2","userdim3","userdim4"
                                                    ,"userdim5","userdim6","userdim7","userdim8","userdim9");

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("confirm");
        // Every member field plus the model and dataset fields route F7 events to this plugin's
        // beforeF7Select.
        baseDataKeys.forEach(key -> this.addF7SelectListener(this, key));
        this.addF7SelectListener(this, "model", "dataset");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        fillBackData();
    }

    /**
     * Does nothing when no formula was passed. Any failure while parsing or filling is logged and
     * shown as an error notification, and fields already set keep their values.
     */
    private void fillBackData() {
        String formulaStr = (String) getCustomFormParam("formula");
        if (isEmpty(formulaStr)) {
            return;
        }

        try {
            BudFormulaConfig formulaConfig = AcctFormulaParser.parser(formulaStr);
            IDataModel dataModel = getModel();
            IFormView formView = getView();

            //体系填充
            dataModel.setValue("model", formulaConfig.getModel().getId());

            //数据集填充
            dataModel.setValue("dataset", formulaConfig.getDataset().getId());
            // The model is set before the dataset because a model change clears the dataset.
            // Rebuilding the field map here makes the cached key map match the parsed dataset
            // before members are filled; it also empties the cached view ids, which the loop below
            // refills.
            updateF7List();

            //填充维度成员
            Map<String, String> dimKeyMap = getOrCacheDimKeyMap(null);
            Map<String, Long> dimViewIds = getDimViewIdsFromCache();
            // Walks the fields of the new dataset, not the parsed formula, so members of
            // dimensions the dataset lacks are dropped. A member numbered "@" is a variable: its
            // field is disabled and its checkbox ticked, with no value set; any other member sets
            // the field and records its view id.
            dimKeyMap.forEach((f7Key, dimNum) -> {
                DimViewMember membObj = formulaConfig.getDimMembers().get(dimNum);
                if(membObj!=null){
                    if(membObj.getNumber().equals("@")){
                        formView.setEnable(false, f7Key);
                        dataModel.setValue(f7Key+"var", true);
                    }else{
                        dataModel.setValue(f7Key, membObj.getId());
                        dimViewIds.put(dimNum, membObj.getViewId());
                    }
                }
            });
            // Stored after the loop because the lambda above fills dimViewIds in place.
            cacheDimViewIds(dimViewIds);
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(ResManager.loadResFormat("公式内容加载失败：%1。", "BudFormulaEditPlugin_1", "epm-eb-formplugin", e.getMessage()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change is read; dealVarChange uses it for the checkbox's new value.
        ChangeData changeData = e.getChangeSet()[0];
        if("model".equals(propName)){
            //选择了体系，清空数据集
            clearDataset();
        }else if("dataset".equals(propName)){
            //选择了数据集，更新f7维度列表
            updateF7List();
        } else if (propName.endsWith("var")) {
            dealVarChange(propName, changeData);
        }
    }

    /**
     * Strips "var" to find the member field, e.g. "yearvar" gives "year". Ticking clears and locks
     * the field; unticking unlocks it without restoring a value. A name ending in var that maps to
     * no member key is ignored.
     */
    private void dealVarChange(String propName, ChangeData changeData) {
        String f7Key = propName.replace("var","");
        if(baseDataKeys.contains(f7Key)){
            boolean checked = (boolean) changeData.getNewValue();
            if(checked){
                getModel().setValue(f7Key, null);
            }
            getView().setEnable(!checked, f7Key);
        }
    }

    /**
     * 清空数据集字段
     */
    private void clearDataset(){
        getModel().setValue("dataset", null);
    }

    /**
     * 更新f7维度列表
     */
    public void updateF7List(){
        Long dataSetId = getDataSetId();

        //控件值清空
        Map<String, String> dimKeyMap = getOrCacheDimKeyMap(null);
        IDataModel dataModel = getModel();
        // Fields of the previous dataset are emptied and their checkboxes reset before the map is
        // replaced, so no member from the old dataset survives a dataset change.
        dimKeyMap.keySet().forEach(f7Key -> {
            dataModel.setValue(f7Key, null);
            dataModel.setValue(f7Key+"var", false);
        });

        // With no dataset or no cache helper this map stays empty, so every panel shown before is
        // hidden below.
        Map<String, String> newDimKeyMap = new HashMap<>(baseDataKeys.size());
        IFormView formView = this.getView();

        if(notEmpty(dataSetId)){
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            if (modelCacheHelper != null) {
                List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);

                // Custom dimensions take userdim1, userdim2 and so on, in the order the cache
                // lists them, and each such field is relabelled with the dimension's name. Preset
                // dimensions are keyed by their number in lower case, which must match a key in
                // baseDataKeys for a panel to appear.
                Count count = new Count(1);
                dimensionList.forEach(dimension -> {
                    String dimNum = dimension.getNumber();
                    if(dimension.isPreset()){//预置维度
                        newDimKeyMap.put(dimNum.toLowerCase(), dimNum);
                    }else{
                        //自定义维度
                        String f7Key = "userdim"+count.getCount();
                        BasedataEdit control = (BasedataEdit) formView.getControl(f7Key);
                        control.setCaption(new LocaleString(dimension.getName()));
                        newDimKeyMap.put(f7Key, dimNum);
                        count.addOne();
                    }
                });
                //预算期间维度改为期间和财年两个维度
                newDimKeyMap.remove(SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase());
                newDimKeyMap.put(SysDimensionEnum.Period.getNumber().toLowerCase(), SysDimensionEnum.Period.getNumber());
                newDimKeyMap.put(SysDimensionEnum.Year.getNumber().toLowerCase(), SysDimensionEnum.Year.getNumber());
            }
        }

        // Visibility changes only where the old and new maps differ; a key present in both, or in
        // neither, is left as it is.
        baseDataKeys.forEach(key -> {
            boolean newShow = newDimKeyMap.containsKey(key);
            boolean oldShow = dimKeyMap.containsKey(key);
            String f7PanelKey = key+"panel";
            if (newShow && !oldShow) {
                formView.setVisible(true, f7PanelKey);
            } else if (!newShow && oldShow) {
                formView.setVisible(false, f7PanelKey);
            }
        });

        //更新缓存
        getOrCacheDimKeyMap(newDimKeyMap);
        // View ids chosen under the old dataset are dropped.
        cacheDimViewIds(new HashMap<>(16));
    }

    @Override
    public Long getModelId(){
        // Reads the id of the model record selected in the "model" field.
        return (Long) getValue("model", "id");
    }

    public Long getBizModelId(){
        return (Long) getValue("dataset", "businessmodel_id");
    }

    public Long getDataSetId(){
        return  (Long) getValue("dataset", "id");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("confirm".equals(key)){
            selectData2Return();
        }
    }

    /**
     * Collects every validation message before deciding, so the user sees all missing fields at
     * once.
     */
    private void selectData2Return() {
        String modelNum = (String) getValue("model", "shownumber");
        String datasetNum = (String) getValue("dataset", "number");
        List<String> errorInfo = new ArrayList<>(16);
        if(isEmpty(modelNum)){
            errorInfo.add(ResManager.loadKDString("请先选择体系", "BudFormulaEditPlugin_2", "epm-eb-formplugin"));
        }
        if(isEmpty(datasetNum)){
            errorInfo.add(ResManager.loadKDString("请选择数据集。", "BudFormulaEditPlugin_3", "epm-eb-formplugin"));
        }
        BudFormulaConfig formulaConfig = new BudFormulaConfig();
        if(errorInfo.isEmpty()){
            // Model and dataset are written by number only, with id 0 and a null name.
            formulaConfig.setModel(new BasedataPojo(0L, null, modelNum));
            formulaConfig.setDataset(new BasedataPojo(0L, null, datasetNum));

            Map<String, String> dimKeyMap = getOrCacheDimKeyMap(null);
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            Map<String, Long> viewIdMap = getDimViewIdsFromCache();
            for(Map.Entry<String, String> entry: dimKeyMap.entrySet()){
                String f7Key = entry.getKey();
                String dimNum = entry.getValue();
                boolean isVar = (boolean)getValue(f7Key+"var", null);
                if(isVar){
                    formulaConfig.getDimMembers().put(dimNum, new DimViewMember(0L, null, "@", 0L, null));
                }else {
                    String membNum = (String) getValue(f7Key, "number");
                    // Year, Period and Entity may be left empty and are then stored with a null
                    // member. Any other empty dimension adds a message with the dimension's name
                    // (or its number if the cache has no such dimension) and is left out of the
                    // config.
                    if (isEmpty(membNum) && !(SysDimensionEnum.Year.getNumber().equals(dimNum) || SysDimensionEnum.Period.getNumber().equals(dimNum) || SysDimensionEnum.Entity.getNumber().equals(dimNum))) {
                        Dimension dimension = modelCacheHelper.getDimension(dimNum);
                        errorInfo.add(ResManager.loadResFormat("请选择%1成员。", "BudFormulaEditPlugin_4", "epm-eb-formplugin", (dimension==null ? dimNum : dimension.getName())));
                        continue;
                    }
                    // A view number is added only when a view id was cached for this dimension and
                    // that view is found on it.
                    Long viewId = viewIdMap.get(dimNum);
                    String viewNumber = null;
                    if(notEmpty(viewId)){
                        View view = modelCacheHelper.getDimension(dimNum).getView(viewId);
                        if(view!=null){
                            viewNumber = view.getNumber();
                        }
                    }
                    formulaConfig.getDimMembers().put(dimNum, isEmpty(membNum) ? null : new DimViewMember(0L, null, membNum, viewId, viewNumber));
                }
            }
        }
        // On any error the dialog stays open with a tip; otherwise the config's string form goes
        // back to the parent and the dialog closes.
        if(errorInfo.size()>0){
            this.getView().showTipNotification(String.join("\n", errorInfo));
        }else{
            this.getView().returnDataToParent(formulaConfig.toString());
            this.getView().close();
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        // Datasets are limited to the chosen model. Member lists need a dataset with a business
        // model, and the thrown exception otherwise stops the F7 from opening.
        String f7Name = beforeF7SelectEvent.getProperty().getName();
        if("model".equals(f7Name)){
            beforeF7SelectEvent.getCustomQFilters().addAll(ModelUtil.getModelFilter(this.getView()));
        }else if("dataset".equals(f7Name)){
            beforeF7SelectEvent.getCustomQFilters().add(getModelFilter());
        }else if(baseDataKeys.contains(f7Name)) {
            Long bizModelId = getBizModelId();
            if(isEmpty(bizModelId)){
                throw new KDBizException(ResManager.loadKDString("请选择数据集。", "BudFormulaEditPlugin_3", "epm-eb-formplugin"));
            }

            // The period field gets no extra handling and opens with its default list.
            if(!SysDimensionEnum.Period.getNumber().toLowerCase(Locale.getDefault()).equals(f7Name)) {
                Map<String, String> cusParam = new HashMap<>(16);
                if (SysDimensionEnum.Year.getNumber().toLowerCase(Locale.getDefault()).equals(f7Name)) {
                    // The level-2 filter on year is added only when the control has no filters
                    // yet, so it is set once rather than added again on each open.
                    List<QFilter> qFilters = ((BasedataEdit) beforeF7SelectEvent.getSource()).getQFilters();
                    if (qFilters == null) {
                        qFilters = new ArrayList<>(1);
                        qFilters.add(new QFilter("level", "=", 2));
                        ((BasedataEdit) beforeF7SelectEvent.getSource()).setQFilters(qFilters);
                    }
                    cusParam.put("title", ResManager.loadKDString("财年维度成员", "BudFormulaEditPlugin_5", "epm-eb-formplugin"));
                    cusParam.put("rootText", ResManager.loadKDString("Year 财年", "BudFormulaEditPlugin_6", "epm-eb-formplugin"));
                }

                // The result of this check is passed to switchDimNewF7 along with the business
                // model and the current dataset as a one-item list.
                boolean checkVBudDataPerm = CommonUtils.checkVBudDataPerm(getModelId(), true);

                // The callback sets a title and root text only for the year field, turns on view
                // selection for every field, and preselects the view last cached for that
                // dimension.
                switchDimNewF7(beforeF7SelectEvent, bizModelId, Collections.singletonList(getDataSetId()), checkVBudDataPerm, (f7Param -> {
                    String title = cusParam.get("title");
                    if (title != null) {
                        f7Param.setTitle(title);
                    }
                    String rootText = cusParam.get("rootText");
                    if (rootText != null) {
                        f7Param.setRootText(rootText);
                    }
                    f7Param.setEnableView(true);
                    Long viewId = getDimViewIdFromCache(f7Param.getDimensionNumber());
                    if(notEmpty(viewId)) f7Param.setViewId(viewId);
                }));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * Throws when no model is chosen, so a dataset cannot be picked before a model.
     */
    private QFilter getModelFilter() {
        QFilter filter = null;

        Long modelId = getModelId();
        if(isEmpty(modelId)){
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "BudFormulaEditPlugin_2", "epm-eb-formplugin"));
        }
        filter = new QFilter("model", "=", modelId);
        return filter;
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Returns null for keys outside baseDataKeys or not mapped for the current dataset. The
        // year field reports the budget period dimension, since updateF7List splits year out of
        // it.
        if(baseDataKeys.contains(controlKey)){
            Map<String, String> dimKeyMap = getOrCacheDimKeyMap(null);
            String dimNum = dimKeyMap.get(controlKey);
            if(SysDimensionEnum.Year.getNumber().equals(dimNum)) {
                dimNum = SysDimensionEnum.BudgetPeriod.getNumber();
            }
            return dimNum;
        }
        return null;
    }

    /**
     * 获取或者设置dimKeyMap到pagecache中
     * @param dimKeyMap 不为空时缓存
     * @return {@link Map}<{@link String},{@link String}>
     */
    private Map<String, String> getOrCacheDimKeyMap(Map<String, String> dimKeyMap){
        // With a null argument the map is read from its Base64 form in the page cache, or is a new
        // empty map when nothing is cached. A non-null argument is written to the cache and
        // returned as given.
        if(dimKeyMap == null) {
            String cacheStr = getPageCache().get("refDimKeyMap");
            if (cacheStr == null) {
                dimKeyMap = new HashMap<>(16);
            } else {
                dimKeyMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(cacheStr);
            }
        }else {
            getPageCache().put("refDimKeyMap", SerializationUtils.serializeToBase64(dimKeyMap));
        }
        return dimKeyMap;
    }
    
    
    /**
    * 自定义处理选中成员 缓存视图
    *
    */
    public void dealSingleMemberF7Back(DimMemberF7SelInfo selMember) {
    	// 缓存当前视图
        if (SysDimensionEnum.dimHasView(selMember.getDimNumber())) {
            // Only dimensions with views record the selected member's view. beforeF7Select later
            // preselects it, and selectData2Return writes its number into the formula.
            cacheDimViewId(selMember.getViewId(), selMember.getDimNumber());
        }
    }
    
    /**
     * Returns the shared static set itself, so any change a caller makes reaches every instance of
     * this plugin.
     */
    public Set<String> getMemberF7KeySet(){
    	return baseDataKeys;
    }

}

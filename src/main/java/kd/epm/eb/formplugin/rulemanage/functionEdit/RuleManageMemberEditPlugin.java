/*
 * Drives a popup form for choosing the dimension members that a rule formula refers to. When the
 * form opens, it works out which dimensions to offer and caches that list in the page cache under
 * "dimInfos". In dimension-group mode the list is every dimension of a dataset; otherwise it is
 * Account, Metric and the dimensions linked to the selected account. It then builds one member
 * field per dimension and refills any members passed in. Each field opens a member picker whose
 * result is written back along with its view id, kept in the page cache per dimension. Confirming
 * gathers the chosen members into a FormulaMemberPojo, checks the metric's data type, returns the
 * JSON to the parent and closes.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.BaseEditElement;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Listens to its own dynamic member fields for F7 selection; the dimension list field is a
 * per-instance copy that getDimInfo refills from the page cache when it is null.
 */
public class RuleManageMemberEditPlugin extends AbstractFormPlugin implements DynamicPage, BeforeF7SelectListener {

    //所有配置的维度信息
    private DynamicInfoCollection dimInfos = null;
    //当前选中维度成员信息
    private FormulaMemberPojo selectedMembInfo = null;

    //维度缓存Key
    private static final String dimListKey = "dimInfos";
    /**
     * Name of the custom show parameter that carries the previously chosen members as
     * FormulaMemberPojo JSON; unlike dimListKey it is read from the show parameters, not the page
     * cache.
     */
    private static final String dimMembsKey = "dimMembInfo";

    @Override
    public void initialize() {
        try {
            super.initialize();
            // A page exists only after buildDimList has stored one, so on the first request this
            // binding is skipped and the dynamic controls are mapped on later requests.
            if (getPage(getView()) != null){
                getPage(getView()).bindCtrlMapping(getView());
            }
        }catch (Exception e){
            CommonServiceHelper.dealException(this, "RuleManageMemberEditPlugin#initialize", e);
        }
    }

    @Override
    public void registerListener(EventObject e){
        try {
            super.registerListener(e);
            //工具栏单击事件监听
            addItemClickListeners("toolbarap");
        }catch (Exception ex){
            CommonServiceHelper.dealException(this, "RuleManageMemberEditPlugin#registerListener", ex);
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt){
        try {
            super.itemClick(evt);
            String itemKey = evt.getItemKey();
            // Only the OK toolbar item is handled; any other item key leaves the form open and
            // unchanged.
            if (itemKey.equals("barok")) {
                Long modelId = getModelId();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

                DynamicInfoCollection dimInfo = getDimInfo();
                IDataModel dataModel = getModel();
                String dimNum = null, shortnumber = null, viewNumber;
                Long viewId = 0L;
                viewNumber = "";
                Long id;
                String number;
                String longnumber;
                String name;
                // One pojo collects a reference for each dimension that has a member; dimensions
                // whose field is empty are simply not added.
                FormulaMemberPojo formulaMemberPojo = new FormulaMemberPojo(null,null,null);

                // Walks the dimensions in the cached list order, so the references in the result
                // follow the same order as the fields on the page.
                for (DynamicInfoCollection.InfoObject dim : dimInfo.getValues()) {
                    dimNum = (String) dim.getValueByPropName("number");
                    shortnumber = (String) dim.getValueByPropName("shortnumber");
                    DynamicObject member = (DynamicObject) dataModel.getValue(dimNum);
                    //视图id
                    viewId = IDUtils.toLong(getPageCache().get("CACHE_ACCOUNT_DIM_VIEW_" + dimNum));
                    //仅视图类型的维度需要视图id
                    if(!View.NoViewDimNums.contains(dimNum) && IDUtils.isEmptyLong(viewId) && member != null){
                        // A view-type dimension with no cached view id gets one from the member's
                        // view within the business model, found by member number; a result that is
                        // not a ViewMember leaves the view id empty.
                        Long bizCtrlRangeId = (Long) getView().getFormShowParameter().getCustomParam("bizModelId");
                        Member memberByAnyView = modelCacheHelper.getMemberByAnyView(bizCtrlRangeId, dimNum, member.getString("number"));
                        if(memberByAnyView instanceof ViewMember){
                            viewId = ((ViewMember)memberByAnyView).getViewId();
                        }

                    }
                    // The view number is resolved for every dimension, including dimensions
                    // without views, before knowing whether a member was chosen.
                    viewNumber = RuleUtils.getViewNumber(modelCacheHelper, dimNum, viewId);
                    if (member != null) {
                        // In dimension-group mode a member whose own dimension number differs from
                        // the field's dimension is cleared from the model and left out of the
                        // result instead of failing the confirm.
                        if (isDimGroup() && member.getDynamicObjectType().getProperties().containsKey("dimension")){
                            // 维度成员，必须校验
                            DynamicObject dimension = (DynamicObject) member.get("dimension");
                            if (!dimNum.equals(dimension.getString("number"))){
                                dataModel.setValue(dimNum, null);
                                continue;
                            }
                        }
                        id = member.getLong("id");
                        number = member.getString("number");
                        longnumber = member.getString("longnumber");

                        name = member.getString("name");
                        // The account check ignores case; only account members carry a dataset
                        // number, found from the account id, while other dimensions store an empty
                        // dataset number.
                        if (dimNum.equalsIgnoreCase("account")){
                            // 科目需要取数据集编码
                            Dataset dataSet = DatasetServiceHelper.getInstance().queryDataSetByAccountId(id);
                            formulaMemberPojo.addRefDimMember(id, number,longnumber,name,dimNum,shortnumber,dataSet.getNumber(), viewId, viewNumber);
                        }else {
                            formulaMemberPojo.addRefDimMember(id, number,longnumber,name,dimNum,shortnumber,"", viewId, viewNumber);
                        }
                    }
                }
                // 度量维度校验数据类型
                // 公式-取数函数，不限制
                // 默认，但是度量维度要满足 数据类型 is 货币、数值、百分比 任一
                LambdaUtils.run(() -> {
                        // The metric check is skipped under the Member parent function, when no
                        // metric was chosen, or when the metric id is not found in the model
                        // cache.
                        if (RuleFunctionEnum.Member.getName().equals(getParentFunction())) {
                            return;
                        }
                        DimMemberPojo dimMemberPojo = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Metric.getNumber());
                        if (dimMemberPojo == null) {
                            return;
                        }
                        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, dimMemberPojo.getId());
                        if (metricMember == null) {
                            return;
                        }
                        // 货币、数值、百分比
                        List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                                .map(MetricDataTypeEnum::getIndex)
                                .collect(Collectors.toList());
                        // The check passes only when the member's "datatype" property equals the
                        // index of currency, non-monetary or rate; an empty property map or any
                        // other value raises the business error below.
                        Map<String, String> propertieMap = metricMember.getProperties();
                        if (!MapUtils.isEmpty(propertieMap)
                                && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                            return;
                        }
                        throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleErrorInfo_17", "epm-eb-formplugin"));
                });

                // The parent receives the serialized pojo as a JSON string, and the form closes
                // right after.
                getView().returnDataToParent(SerializationUtils.toJsonString(formulaMemberPojo));
                getView().close();
            }
        }catch (Exception e){
            CommonServiceHelper.dealException(this, "RuleManageMemberEditPlugin#itemClick", e);
        }
    }
    @Override
    public void afterCreateNewData(EventObject e){
        try {
            super.afterCreateNewData(e);
            // Order matters: initDimListInfo fills the list and the page cache, buildDimList reads
            // that list to create the fields, and fillBackDimMember can only set values once those
            // fields exist.
            initDimListInfo();
            buildDimList();
            fillBackDimMember();
        }catch (Exception ex){
            CommonServiceHelper.dealException(this, "RuleManageMemberEditPlugin#afterCreateNewData", ex);
        }
    }

    /**
     * Chooses the dimension list for the form from the show parameters, refines it from any
     * previously chosen account, and stores the result in the page cache.
     */
    private void initDimListInfo(){
        String dimMembsInfo = (String)this.getView().getFormShowParameter().getCustomParam(dimMembsKey);
        boolean dimGroup = this.isDimGroup();
        if (dimGroup){
            //维度组模式 取数据集内所有维度
            long dataSetId = this.getLeftDatasetId();
            this.dimInfos = this.getDimInfoByDataSet(dataSetId);
        } else {
            //只取度量维度与科目维度
            dimInfos = getAccountAndMetric();
        }

        // When no previous selection is passed in, the base list from above is cached as is.
        if(dimMembsInfo != null){
            selectedMembInfo = SerializationUtils.fromJsonString(dimMembsInfo, FormulaMemberPojo.class);
            DimMemberPojo accountMemb = selectedMembInfo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
            // 根据选中科目成员补充相关维度
            if (!dimGroup) {
                // Outside group mode, a previous selection is only valid if it contains an account
                // member; otherwise opening fails with a business error.
                if (accountMemb == null) {
                    throw new KDBizException(ResManager.loadKDString("科目成员信息获取失败。",  "RuleManageMemberEditPlugin_1", "epm-eb-formplugin"));
                }
                // Appends the dimensions linked to the chosen account to the Account/Metric list;
                // Metric itself is skipped there because it is already present.
                getNewDimListByAccountObj(dimInfos, accountMemb.getId());
            } else {
                // In group mode a previous account replaces the left dataset's list with the list
                // for the account's own dataset.
                if (accountMemb != null) {
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                    Member accountMem = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemb.getId());
                    this.dimInfos = this.getDimInfoByDataSet(accountMem.getDatasetId());
                }
            }

        }
        // Stored as Base64 so that getDimInfo and closedCallBack, which run on later requests, can
        // rebuild the same list.
        this.getPageCache().put(dimListKey, SerializationUtils.serializeToBase64(this.dimInfos));

    }

    /**
     * Builds the dimension list for a dataset with the main dimension first and the dataset's
     * other dimensions after it in their cached order.
     */
    private DynamicInfoCollection getDimInfoByDataSet(long datasetId){

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

        String mainDimNumber = this.getMainDimNumber();
        Dimension mainDimension = modelCacheHelper.getDimension(mainDimNumber);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        List<Dimension> sortDimensionList = new ArrayList<>(dimensionList.size());
        // The main dimension is put first even if the dataset does not list it; e.g. dataset dims
        // [Account, Entity, Metric] with main dim Entity give [Entity, Account, Metric].
        sortDimensionList.add(mainDimension);
        sortDimensionList.addAll(dimensionList.stream()
                .filter(e-> !e.getNumber().equals(mainDimNumber))
                .collect(Collectors.toList()));
        DynamicInfoCollection otherDimInfos = new DynamicInfoCollection(
                ResManager.loadKDString("维度信息", "RuleManageMemberEditPlugin_2", "epm-eb-formplugin"),
                new String[]{"id", "name", "number", "lowNumber", "shortnumber", "membermodel"});
        for (Dimension dimension : sortDimensionList) {
            // The member model comes from the system dimension enum looked up by number, not from
            // the dimension record, and lowNumber is the lower-cased number.
            otherDimInfos.addInfo(dimension.getId(), dimension.getName(), dimension.getNumber(),
                    dimension.getNumber().toLowerCase(),dimension.getShortNumber(), SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber()));
        }


        return otherDimInfos;
    }




    /**
     * 查询模型下度量、科目维度信息
     * @return 维度信息
     */
    public DynamicInfoCollection getAccountAndMetric(){
        // Restricts the query to the current model and to the Account and Metric dimension
        // numbers.
        QFBuilder qb = new QFBuilder("model", "=", getModelId());
        List<Object> in_dimNums = new ArrayList<>(16);
        in_dimNums.add(SysDimensionEnum.Account.getNumber());
        in_dimNums.add(SysDimensionEnum.Metric.getNumber());
        qb.add("number", "in", in_dimNums);

        // 查询模型内对应维度
        DynamicObjectCollection otherDims = QueryServiceHelper.query("epm_dimension", "id,number,shortnumber,name,membermodel", qb.toArray());
        DynamicInfoCollection otherDimInfos = new DynamicInfoCollection(
                ResManager.loadKDString("维度信息", "RuleManageMemberEditPlugin_2", "epm-eb-formplugin"),
                new String[]{"id", "name", "number", "lowNumber", "shortnumber", "membermodel"});

        // A model without these dimensions yields an empty collection rather than null.
        if (!otherDims.isEmpty()){
            for (DynamicObject dim : otherDims) {
                otherDimInfos.addInfo(dim.getString("id"), dim.getString("name"), dim.getString("number"), dim.getString("number").toLowerCase(),
                        dim.getString("shortnumber"),dim.getString("memberModel"));
            }
        }
        return otherDimInfos;
    }

    /**
     * 展示选择维度列表
     */
    public void buildDimList(){
        // Creates one member field per dimension in the panel "flexpanelap"; each field key is the
        // lower-cased dimension number, and it carries the dimension id and original number as
        // user objects for onGetControl and getCurrentDimNumber.
        DynamicInfoCollection dimInfos =  getDimInfo();
        Page page = new Page();
        Area area = new Area("flexpanelap");
        Style sl = new Style();
        Margin mg = new Margin();

        // One margin style object is shared by every field built below.
        mg.setTop("20px");
        mg.setBottom("0");
        mg.setRight("40px");
        mg.setLeft("20px");
        sl.setMargin(mg);
        // Account is the required field by default; in group mode the main dimension takes that
        // role, and if no main dimension is set, no field matches here.
        String mustInputDim = "account";
        boolean dimGroup = this.isDimGroup();
        if (dimGroup){
            mustInputDim = this.getMainDimNumber();
        }
        for (DynamicInfoCollection.InfoObject info : dimInfos.getValues()) {
            String number = (String) info.getValueByPropName("number");
            String name = (String) info.getValueByPropName("name");
            String id = info.getValueByPropName("id").toString();
            String membermodel = (String) info.getValueByPropName("membermodel");
            BaseEditElement f7 = new BaseEditElement(name, number.toLowerCase(Locale.getDefault()),membermodel);
            f7.addUserObject("id", id);
            f7.addUserObject("number", number);
            f7.setLabelDirection("v");
            //科目（维度组模式下为主维度）必录
            if (number.equalsIgnoreCase(mustInputDim)) {
                // Every other field is reset to optional here; the metric rule below then runs
                // after this one.
                f7.setMustInput(true);
            }else {
                f7.setMustInput(false);
            }
            //非维度组模式下度量必录
            if (!dimGroup && number.equalsIgnoreCase("metric")) {
                // Outside group mode the metric is required as well, so both account and metric
                // must be filled there.
                f7.setMustInput(true);
            }
            f7.setWidth(new LocaleString("215px"));
            f7.setStyle(sl);
            // Quick add is turned off so members can only be chosen from the existing member list,
            // not created from these fields.
            f7.setQuickAddNew(false);
            area.addElement(f7);
        }
        page.addArea(area);
        // 搭页面
        setPage(getView(), page);
        // 渲染页面
        page.updatePage(getView());
    }

    /**
     * 打开内层框后回显公式元素
     */
    public void fillBackDimMember() {
        if (selectedMembInfo != null) {
            DynamicInfoCollection dimInfo = getDimInfo();
            if (dimInfo != null) {
                // Only members whose dimension is still in the current list are refilled;
                // references to other dimensions are ignored.
                List<Object> dimsNum = dimInfo.getAllValOfOneProp("number");
                List<DimMemberPojo> refDimMembers = selectedMembInfo.getRefDimMembers();
                IDataModel dataModel = this.getModel();
                String dimNum;
                for (DimMemberPojo dimMemberPojo : refDimMembers) {
                    dimNum = dimMemberPojo.getDimNumber();
                    if (dimsNum.contains(dimNum)) {
                        dataModel.setValue(dimNum, dimMemberPojo.getId());
                        // The cached view id is what beforeF7Select opens the picker with and what
                        // itemClick returns, so a refilled member keeps its original view.
                        getPageCache().put("CACHE_ACCOUNT_DIM_VIEW_" + dimNum, IDUtils.toString(dimMemberPojo.getViewId()));
                    }
                }
            }
        }
    }

    public DynamicInfoCollection getDimInfo(){
        if (this.dimInfos == null) {
            String dimStr = this.getPageCache().get(dimListKey);
            if (dimStr != null) {
                // Restores the list saved by initDimListInfo or propertyChanged once per plugin
                // instance; later calls reuse the field.
                this.dimInfos = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(dimStr);
            } else {
                // Without a cached list an empty collection with the same columns is used, so
                // callers never get null here.
                this.dimInfos = new DynamicInfoCollection(
                        ResManager.loadKDString("维度信息", "RuleManageMemberEditPlugin_2", "epm-eb-formplugin"),
                        new String[]{"id", "name", "number", "lowNumber", "shortnumber", "membermodel"});
            }
        }
        // Only the presence of the "NoNeedPeriod" parameter matters; the removal runs on every
        // call and changes this field but not the cached copy.
        if (noNeedPeriod()){
            // 移除包含期间维度
            this.dimInfos.removeInfoByOneProp("number", SysDimensionEnum.BudgetPeriod.getNumber());
        }


        return dimInfos;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        try {
            super.onGetControl(e);
            if (getPage(this.getView()) != null){
                // 获取控件Id
                Element c = getPage(this.getView()).findElementBySign(e.getKey());
                // Keys that match none of the dynamic elements are left to the default control
                // handling.
                if (c != null){
                    BasedataEdit nus = (BasedataEdit) c.getControl(this.getView());
                    // Limits the field's base data list to members of its own dimension, by the
                    // dimension id stored as a user object.
                    nus.setQFilter(new QFilter("dimension", "=", Convert.toLong(c.getUserObject("id"))));
                    nus.addBeforeF7SelectListener(this);
                    e.setControl(nus);
                }
            }
        }catch (Exception ex){
            CommonServiceHelper.dealException(this, "RuleManageMemberEditPlugin#onGetControl", ex);
        }
    }

    /**
     * 获取当前操作的维度编码
     * @param controlKey 当前维度控件ID
     * @return 维度编码
     */
    @Override
    public String getCurrentDimNumber(String controlKey){
        // Maps a lower-cased field key back to the dimension number saved on the element by
        // buildDimList.
        Element c = getPage(this.getView()).findElementBySign(controlKey);
        return String.valueOf((Object) c.getUserObject("number"));
    }

    @Override
    public Long getModelId(){
        // Returns null when the "model" parameter is absent, and 0 when reading or casting it
        // throws.
        Long modelId = 0L;
        try {
            modelId = (Long)getView().getFormShowParameter().getCustomParam("model");
        }catch (Exception e){
            CommonServiceHelper.dealException(this, "RuleManageMemberEditPlugin#getModelId", e);
        }
        return modelId;
    }
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Hands the form a clone of the original entity type, so any change to this form's
            // entity type is made on the copy, not the original object.
            e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
        }catch (Exception ex){
            CommonServiceHelper.dealException(this, "RuleManageMemberEditPlugin#getEntityType", ex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        try {
            // Business model id from the show parameters; it scopes both the dataset lookup and
            // the member picker below.
            final Long bizCtrlRangeId = (Long) this.getView().getFormShowParameter().getCustomParam("bizModelId");
            final String accountDimNumber = SysDimensionEnum.Account.getNumber();
            String dimNumber = arg0.getProperty().getName();
            final Long modelId = this.getModelId();
            // Only the account field in group mode gets the dataset-restricted picker; every other
            // field opens a plain single-member picker.
            if (this.isDimGroup() && accountDimNumber.equalsIgnoreCase(dimNumber)) {
                List<Long> dataSetIdByBizModelId = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

                // 与主维度、关系视角维度支持的数据集取出来交集后，与当前业务模型设置的数据集交集
                Set<Long> mainDimDataSetIds = new HashSet<>(16);
                // Collects datasets that contain the main dimension, narrows them to those that
                // also contain the relation dimension, then keeps those in the business model;
                // e.g. main {1,2,3} and relation {2,3,4} give {2,3}, and business model {3,5}
                // leaves {3}.
                String mainDimNumber = this.getMainDimNumber();
                // 主维度
                if (StringUtils.isNotEmpty(mainDimNumber) && !accountDimNumber.equals(mainDimNumber)) {
                    // Skipped when the main dimension is empty or is the account itself, leaving
                    // the set empty.
                    Dimension dimension = modelCacheHelper.getDimension(mainDimNumber);
                    mainDimDataSetIds = DatasetServiceHelper.getInstance().queryDataSetsByDimId(dimension.getId());
                }
                // 关系视角维度
                String relationDimNumber = this.getRelationDimNumber();
                // Skipped under the same conditions as the main dimension.
                if (StringUtils.isNotEmpty(relationDimNumber) && !accountDimNumber.equals(relationDimNumber)) {
                    Dimension dimension = modelCacheHelper.getDimension(relationDimNumber);
                    Set<Long> relDimDataSetIds = DatasetServiceHelper.getInstance().queryDataSetsByDimId(dimension.getId());
                    // If the main dimension gave no datasets, the relation dimension's datasets
                    // are used on their own instead of intersecting with an empty set.
                    if (CollectionUtils.isNotEmpty(mainDimDataSetIds)) {
                        mainDimDataSetIds.retainAll(relDimDataSetIds);
                    } else {
                        mainDimDataSetIds.addAll(relDimDataSetIds);
                    }
                }
                // 都为空，取所有业务模型中数据集
                if (CollectionUtils.isEmpty(mainDimDataSetIds)) {
                    // With no main or relation dimension datasets, the picker is left to the
                    // business model's datasets alone.
                    this.switchDimNewF7(arg0, bizCtrlRangeId);
                } else {
                    // 交集
                    mainDimDataSetIds.retainAll(dataSetIdByBizModelId);
                    // The intersection with the business model's datasets can end up empty, and
                    // the empty list is passed on unchanged.
                    switchDimNewF7(arg0, bizCtrlRangeId, new ArrayList<>(mainDimDataSetIds));
                }
            } else {
                // The property name is the lower-cased field key, so it is mapped back to the
                // dimension number used by the picker and as the callback id.
                String currentDimNumber = this.getCurrentDimNumber(dimNumber);
                // 单维度，普通打开弹框
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, currentDimNumber), ListSelectedRow.class.getName());
                //回调当前维度
                CloseCallBack closeCallBack = new CloseCallBack(this, currentDimNumber);
                //业务模型
                f7Param.setBusModelId(bizCtrlRangeId);
                // Views are enabled, and the view previously cached for this dimension is
                // preselected; with none cached, the picker gets an empty view id.
                f7Param.setEnableView(true);
                //视图
                f7Param.setViewId(IDUtils.toLong(this.getPageCache().get("CACHE_ACCOUNT_DIM_VIEW_" + currentDimNumber)));
                // 校验权限
                f7Param.setVerifyPermission(true);

                // The callback id is the dimension number, which closedCallBack matches against
                // the cached list.
                NewF7Utils.openF7(arg0, f7Param, closeCallBack);
            }
        }catch (Exception e){
            CommonServiceHelper.dealException(this, "RuleManageMemberEditPlugin#beforeF7Select", e);
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        try {
            // The action id is the dimension number given to the CloseCallBack in beforeF7Select.
            String backKey = (String)closedCallBackEvent.getActionId();
            String dimStr = this.getPageCache().get(dimListKey);
            // Reads the list straight from the page cache, so here the NoNeedPeriod removal done
            // by getDimInfo does not apply.
            DynamicInfoCollection dimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(dimStr);

            Set<String> dimNumSet = dimInfo.getValues().stream().map(e -> (String) e.getValueByPropName("number")).collect(Collectors.toSet());

            // Callbacks whose id is not a listed dimension number are ignored.
            if (dimNumSet.contains(backKey)){
                ListSelectedRowCollection listSelectedRowCols = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                // A null return, such as a picker closed without a choice, leaves both the field
                // and the cached view unchanged.
                if(listSelectedRowCols != null){
                    // Only the first selected row is used; the picker is opened as a single-select
                    // F7.
                    ListSelectedRow listSelectedRow = listSelectedRowCols.get(0);
                    Map<String, Object> dataMap = listSelectedRow.getDataMap();
                    // The view id of the chosen row is cached under the same per-dimension key
                    // read by itemClick, fillBackDimMember and beforeF7Select.
                    getPageCache().put("CACHE_ACCOUNT_DIM_VIEW_" + backKey, IDUtils.toString(dataMap.get("viewid")));
                    getModel().setValue(backKey, listSelectedRow.getPrimaryKeyValue());
                }
            }
        }catch (Exception e){
            CommonServiceHelper.dealException(this, "RuleManageMemberEditPlugin#closedCallBack", e);
        }
    }

    /**
     * 更改科目后，根据科目更新维度列表
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            super.propertyChanged(e);
            // Property names of the dynamic fields are lower-cased dimension numbers, so the
            // account check below compares with the lower-cased account number.
            String propKey = e.getProperty().getName();

            // 只要科目维度进行了变更，才需要处理下面的代码：
            // 重建维度列表并放入页面缓存，度量随科目变化重新赋值
            if (propKey.equals(SysDimensionEnum.Account.getNumber().toLowerCase())) {
                // Group mode rebuilds from the selected account's dataset; otherwise the list is
                // Account and Metric plus the account's linked dimensions.
                DynamicInfoCollection obj;
                if (isDimGroup()) {
                    obj = this.buildDynamicInfoCollectionByDimGroup();
                } else {
                    obj = buildDynamicInfoCollection();
                }
                // The rebuilt list is cached before the page is rebuilt, so later requests,
                // including closedCallBack, read the new list.
                this.getPageCache().put(dimListKey, SerializationUtils.serializeToBase64(obj));
                this.buildDimList();
                // 若当前维度有度量维度的话
                if (this.getModel().getProperty("Metric") != null) {
                    // Picks the new metric from the account's linked metrics: one candidate is
                    // taken directly; with several, "preMetricId" is kept only if it is among
                    // them; e.g. [10] gives 10, [10,20] with 20 gives 20, and with 30 the metric
                    // is cleared.
                    List<Long> metricIds = getMatchMetricIds();
                    Long newMetriId = null;
                    if (metricIds != null && !metricIds.isEmpty()) {
                        if (metricIds.size() == 1) {
                            newMetriId = metricIds.get(0);
                        } else {
                            Long preMetricId = (Long) this.getView().getFormShowParameter().getCustomParam("preMetricId");
                            if (preMetricId != null && metricIds.contains(preMetricId)) {
                                newMetriId = preMetricId;
                            }
                        }
                    }
                    // Runs even when no match was found, so a stale metric never stays after the
                    // account changes.
                    this.getModel().setValue(SysDimensionEnum.Metric.getNumber().toLowerCase(Locale.getDefault()), newMetriId);
                }
            }
        }catch (Exception ex){
            CommonServiceHelper.dealException(this, "RuleManageMemberEditPlugin#propertyChanged", ex);
        }
    }

    private DynamicInfoCollection buildDynamicInfoCollectionByDimGroup() {
        DynamicInfoCollection obj = new DynamicInfoCollection(ResManager.loadKDString("规则管理维度信息", "RuleManageMemberEditPlugin_3", "epm-eb-formplugin"),
                new String[]{"id", "name", "number", "lowNumber","shortnumber", "membermodel"});
        // 数据集
        long datasetId = this.getLeftDatasetId();
        // Starts from the left dataset id and switches to the dataset of the currently selected
        // account when one is present.
        DynamicObject account = (DynamicObject) this.getModel().getValue(SysDimensionEnum.Account.getNumber().toLowerCase(Locale.getDefault()));
        // 若存在科目成员，则取当前选中科目的数据集id
        if (account != null) {
            long accountId = account.getLong("id");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountId);
            datasetId = accountMember.getDatasetId();
        }
        // The collection made above is replaced here; only its name is carried over, by resetting
        // it on the new list.
        obj = this.getDimInfoByDataSet(datasetId);
        obj.setName(ResManager.loadKDString("规则管理维度信息", "RuleManageMemberEditPlugin_3", "epm-eb-formplugin"));
        return obj;
    }

    /**
     * 判断是否不需要展示期间维度
     * @return 是否不需要期间维度
     */
    private boolean noNeedPeriod(){
        // Only the presence of the parameter counts, not its value.
        return getView().getFormShowParameter().getCustomParams().containsKey("NoNeedPeriod");
    }

    /**
     * 是否维度组
     * @return 是否维度组
     */
    private boolean isDimGroup() {
        // A missing "isDimGroup" parameter means normal Account/Metric mode.
        Boolean isDimGroup = (Boolean) this.getView().getFormShowParameter().getCustomParam("isDimGroup");
        if (isDimGroup == null) {
            return false;
        }
        return isDimGroup;
    }

    /**
     * 获取左侧主维度的数据集id
     * @return 数据集id
     */
    private long getLeftDatasetId() {
        // 0 is returned when the parameter is missing, and callers pass that id on unchanged.
        Long leftDataSet = (Long)this.getView().getFormShowParameter().getCustomParam("leftDataSet");
        if (leftDataSet == null) {
            return 0L;
        }
        return leftDataSet;
    }

    /**
     * 获取左侧主维度对应编码
     * @return number
     */
    private String getMainDimNumber() {
        return ((String)this.getView().getFormShowParameter().getCustomParam("mainDim"));
    }

    /**
     * 获取父函数
     * @return 父函数名称
     */
    private String getParentFunction() {
        return ((String) this.getView().getFormShowParameter().getCustomParam("parentFunction"));
    }

    /**
     * 获取关联视角维度编码
     * @return number
     */
    private String getRelationDimNumber() {
        return ((String)this.getView().getFormShowParameter().getCustomParam("relationDim"));
    }

    /**
     * Gathers the metric ids from the selected account's "entryentity" rows; returns null when no
     * account is selected and an empty list when the account has no rows.
     */
    public List<Long> getMatchMetricIds() {
        List<Long> ids = new ArrayList<>(16);
        DynamicObject account = (DynamicObject) this.getModel().getValue(SysDimensionEnum.Account.getNumber().toLowerCase(Locale.getDefault()));
        if (account == null) {
            return null;
        }
        DynamicObjectCollection metrics = account.getDynamicObjectCollection("entryentity");
        // Each row adds its "metric.id" value, so a metric listed twice appears twice.
        metrics.forEach(m -> ids.add(m.getLong("metric.id")));
        return ids;
    }

    private DynamicInfoCollection buildDynamicInfoCollection() {
        // Reads the model id straight from the parameter, bypassing getModelId and its exception
        // handling.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        DynamicInfoCollection obj = new DynamicInfoCollection(
                ResManager.loadKDString("规则管理维度信息", "RuleManageMemberEditPlugin_3", "epm-eb-formplugin"),
                new String[]{"id", "name", "number", "lowNumber", "shortnumber","membermodel"});

        QFBuilder qb = new QFBuilder("model", "=", modelId);
        List<String> numbers = Arrays.asList(SysDimensionEnum.Account.getNumber(),SysDimensionEnum.Metric.getNumber());
        qb.and("number", "in", numbers);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper
                .query("epm_dimension",
                        "id,number,shortnumber,name,membermodel", qb.toArray());

        for (DynamicObject dim : dynamicObjects) {
            obj.addInfo(dim.getString("id"),dim.getString("name"),
                    dim.getString("number"),dim.getString("number").toLowerCase(),
                    dim.getString("shortnumber"),dim.getString("memberModel"));
        }

        // When the "isEmpFormulaStr" flag is true, only Account and Metric are offered, whatever
        // account is selected.
        boolean isEmpFormulaStr = (boolean) this.getView().getFormShowParameter().getCustomParam("isEmpFormulaStr");
        if (isEmpFormulaStr){
            return obj;
        }

        //根据科目找到所有相关维度
        DynamicObject account = (DynamicObject) this.getModel().getValue(SysDimensionEnum.Account.getNumber().toLowerCase(Locale.getDefault()));

        // Without a selected account, no linked dimensions can be found, so only Account and
        // Metric remain.
        if(account == null) {
            return obj;
        }
        long accountId = account.getLong("id");
        getNewDimListByAccountObj(obj, accountId);
        return obj;
    }
    /*
     * 获取当前科目下的维度
     */
    private void getNewDimListByAccountObj(DynamicInfoCollection obj, long accountId) {
        // Adds to the given collection in place every dimension linked to the account, in the
        // order the dataset service returns them.
        List<kd.epm.eb.common.model.Dimension> dims = DatasetServiceHelper.getInstance().listDimensionByAccountId(accountId,this.getModelId());
        for (kd.epm.eb.common.model.Dimension dimension : dims) {
            // Metric is skipped because both callers already put it into the collection.
            if (!dimension.getNumber().equals(SysDimensionEnum.Metric.getNumber())){
                obj.addInfo(dimension.getId(),dimension.getName(),
                        dimension.getNumber(),dimension.getNumber().toLowerCase(),
                        dimension.getShortNumber(),dimension.getMemberModel());
            }
        }
    }

}

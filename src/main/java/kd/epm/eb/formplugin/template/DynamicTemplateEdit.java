/*
 * Edits a budget template's settings in a dialog and hands the edited template back to the calling
 * view. When the form opens, it reads a serialized BgTemplate from a custom parameter and copies
 * it into the form fields, with model and catalog parameters taking precedence. The F7 lookups for
 * dataset and dimension-relation schemes are narrowed to the current model, the chosen dataset and
 * the valid schemes, and every scheme selection is checked before it is accepted. Saving depends
 * on call order: a successful "confirm" operation first sets the "validationPass" page-cache flag,
 * then the save button rebuilds the template from the form, checks that its number is unique in
 * the model, returns it serialized and closes the view.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;

/**
 * Registers itself as the F7 listener for both lookup fields and tells them apart by property name
 * in beforeF7Select.
 */
public class DynamicTemplateEdit extends AbstractBasePlugin implements BeforeF7SelectListener {

    /**
     * Key of the toolbar save button; it is the only key that click acts on.
     */
    private static final String BAR_SAVE = "bar_save";
    /**
     * Custom parameter that holds the serialized template; both getBgTemplate and initTemplateInfo
     * deserialize it.
     */
    private static final String BGTEMPLATE_INFO = "bgtemplate_info";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BAR_SAVE);
        // The controls are null-checked, so a layout without either lookup field still registers
        // without error.
        BasedataEdit basedataEdit = (BasedataEdit)getControl("dataset");
        if(basedataEdit!=null){
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit dimrelation = (BasedataEdit)getControl("dimrelationinfo2");
        if(dimrelation!=null){
            dimrelation.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Returns null when no template parameter was passed, which is the case for a new
        // template; only the else branch below handles that case.
        BgTemplate bgTemplate = getBgTemplate();
        Long modelId = Convert.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        String catalogId = (String) getView().getFormShowParameter().getCustomParam("KEY_TEMPLATE_CATALOG_ID");
        if (bgTemplate != null) {
            getModel().setValue("id", bgTemplate.getId());
            getModel().setValue("name", bgTemplate.getName());
            getModel().setValue("number", bgTemplate.getNumber());
            getModel().setValue("dataunit", bgTemplate.getDataunit());
            getModel().setValue("dataset", bgTemplate.getDatasetID());
            // Template flags are stored as "1"/"0" strings, so only "1" becomes true; "0", null or
            // any other value gives false.
            getModel().setValue("isreadonly",  Boolean.valueOf("1".equals(bgTemplate.getIsReadOnly())));
            getModel().setValue("isrelation", Boolean.valueOf("1".equals(bgTemplate.getIsDimRelation())));
            getModel().setValue("floatcalculate",Boolean.valueOf("1".equals(bgTemplate.getFloatcalculate())));
            List<Long> dimRelations = bgTemplate.getDimRelations();
            if(dimRelations!=null){
                // The multi-select basedata field is filled from an array of relation ids; a null
                // list leaves the field empty.
                Long[] dimrelationinfo = dimRelations.toArray(new Long[0]);
                getModel().setValue("dimrelationinfo2",dimrelationinfo);
            }
            // A saved template (id neither null nor 0) keeps its dataset fixed, because its
            // relation schemes depend on that dataset.
            if(bgTemplate.getId()!=null && bgTemplate.getId()!=0L){
                getView().setEnable(Boolean.valueOf(false), new String[] {"dataset"});
            }
            // 模板设置区域时,限制数据集不能更改
            if(("true").equals(getView().getFormShowParameter().getCustomParam("issetarea"))){
                getView().setEnable(Boolean.valueOf(false), new String[] {"dataset"});
            }

            // Boolean.TRUE.equals maps a null flag to false, so a missing value never unboxes to
            // an exception.
            getModel().setValue("runrulewhenopen", Boolean.valueOf(Boolean.TRUE.equals(bgTemplate.getRunRuleWhenOpenBoolean())));
            getModel().setValue("runexaminewhenopen", Boolean.valueOf(Boolean.TRUE.equals(bgTemplate.getRunExamineWhenOpenBoolean())));
            getModel().setValue("rptreadonly", bgTemplate.getRptReadOnly());;
        } else {
            // A new template defaults to running rules when it is opened.
            getModel().setValue("runrulewhenopen", Boolean.valueOf(true));
        }
        // A model id passed as a parameter overrides the template's own model; the catalog below
        // follows the same precedence.
        if (IDUtils.isNotEmptyLong(modelId)) {
            getModel().setValue("model", modelId);
        } else if (bgTemplate != null) {
            getModel().setValue("model", bgTemplate.getModelID());
        }
        if (!StringUtils.isEmpty(catalogId)) {
            getModel().setValue("templatecatalog", catalogId);
        } else if (bgTemplate != null) {
            getModel().setValue("templatecatalog", bgTemplate.getCatalog());
        }

        // 是只读时显示是否开启分析审批,不是只读时显示模板只读属性
        if(!Boolean.TRUE.equals(getModel().getValue("isreadonly"))){
            getView().setVisible(false, new String[] {"runexaminewhenopen"});
        }else{
            getView().setVisible(false, new String[] {"rptreadonly"});
        }

    }

    /**
     * Deserializes a new object on each call and returns null for an absent or empty parameter.
     */
    private BgTemplate getBgTemplate() {
        BgTemplate bgTemplate =null;
        String bgTemplate_string = (String) getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        if(StringUtils.isNotEmpty(bgTemplate_string)) {
            bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes(bgTemplate_string);
        }
        return bgTemplate;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button)evt.getSource()).getKey();
        switch (key) {
            case BAR_SAVE:
                // The flag is written only by afterDoOperation for "confirm". If that operation
                // never ran or failed, clicking save does nothing.
                if("true".equals(getPageCache().get("validationPass"))) {
                    BgTemplate templateinfo = initTemplateInfo();
                    // Throws KDBizException on a duplicate number, so the template is never
                    // returned to the parent in that case.
                    checkNumberUnique(templateinfo);
                    returnToDynamicTemplateList(templateinfo);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 验证一个模型下模板的编号是否唯一
     * @param templateinfo
     */
    private void checkNumberUnique(BgTemplate templateinfo) {

        //同一模型下模板编码唯一
        QFilter filter = new QFilter("model", "=",getModelId());
        // Uniqueness is checked against the number currently on the form, within the model
        // returned by getModelId.
        filter = filter.and(new QFilter("number", "=",getModel().getValue("number")));
        Long templateid = templateinfo.getId();
        // When editing, the template's own row is excluded, so keeping its existing number is not
        // a conflict; an id of null or 0 is treated as a new template.
        if (templateid != null && templateid != 0) {
            filter.and(new QFilter("id", "!=", templateid));
        }

        // The error message includes the conflicting number taken from the form.
        if (QueryServiceHelper.exists("eb_templateentity", filter.toArray())) {
            throw new KDBizException(ResManager.loadResFormat("同一体系下已经存在编码为“%1”的模板。","DynamicTemplateEdit_0","epm-eb-formplugin",getModel().getValue("number")));
        }
    }

    private void returnToDynamicTemplateList(BgTemplate templateinfo) {

        // Serializes with the same utility that getBgTemplate uses to read the incoming parameter,
        // so the result goes back as a serialized string.
        getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(templateinfo));
        getView().close();
    }

    /**
     * Starts from the incoming template when there is one, so fields this form does not edit, such
     * as id, model and catalog, keep their passed-in values.
     */
    private BgTemplate initTemplateInfo() {

        BgTemplate bgTemplate =null;
        String bgTemplate_string = (String) getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        if(StringUtils.isNotEmpty(bgTemplate_string)) {
            bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes(bgTemplate_string);
        } else {
            bgTemplate = new BgTemplate();
        }
        // String.valueOf turns a null field into the text "null" instead of an empty value.
        bgTemplate.setName(String.valueOf(getModel().getValue("name")));
        bgTemplate.setNumber(String.valueOf(getModel().getValue("number")));
        bgTemplate.setDataunit(String.valueOf(getModel().getValue("dataunit")));
        // Dataset and business model are copied only when the field holds an object; otherwise the
        // template keeps its previous dataset id.
        if(getModel().getValue("dataset") instanceof DynamicObject) {
            bgTemplate.setDatasetID(((DynamicObject) getModel().getValue("dataset")).getLong("id"));
            //获取数据集中的商务模型
            DynamicObject busModelObj = ((DynamicObject) getModel().getValue("dataset")).getDynamicObject("businessmodel");
            if (busModelObj != null) {
                bgTemplate.setBizModel(busModelObj.getLong("id"));
            }
        }
        // Sets template type 4 only when "isfixtemplate" is "1"; otherwise the type is left as it
        // was.
        if("1".equals(getView().getFormShowParameter().getCustomParam("isfixtemplate"))){
            bgTemplate.setTemplatetype(4);
        }
        boolean isReadOnlyBoolean = getModel().getDataEntity().getBoolean("isReadOnly");
        String isReadOnly = isReadOnlyBoolean ? "1" : "0";
        bgTemplate.setIsReadOnly(isReadOnly);

        // Booleans are written back as "1"/"0" strings, the reverse of the conversion in
        // afterCreateNewData.
        String isrelation = getModel().getDataEntity().getBoolean("isrelation") ? "1" : "0";
        bgTemplate.setIsDimRelation(isrelation);

        if ("1".equals(isrelation)) {
            MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection) getModel().getValue("dimrelationinfo2");
            // With relations enabled, at least one scheme must be chosen or saving stops here.
            if (dynamicObjectCollection.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("请选择维度成员关系方案。",
                        "DimensionRelationPlugin_15","epm-eb-formplugin"));
            }
            // Each row of the multi-select collection carries the referenced scheme id in
            // "fbasedataid_id".
            List<Long> dimRelations = dynamicObjectCollection.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            bgTemplate.setDimRelations(dimRelations);
        }
        else {
            // Turning relations off stores an empty list, which clears any schemes the template
            // had before.
            bgTemplate.setDimRelations(new ArrayList<>(10));
        }

        bgTemplate.setFloatcalculate(getModel().getDataEntity().getBoolean("floatcalculate") ? "1" : "0");
        TemplateHelper.setBgTemplateRunExamineOrRuleWhenOpen(bgTemplate,getModel().getDataEntity());

        // rptreadonly is stored as a plain boolean, unlike the "1"/"0" flags above.
        boolean rptReadOnly = getModel().getDataEntity().getBoolean("rptreadonly");
        bgTemplate.setRptReadOnly(rptReadOnly);
        return bgTemplate;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs before any page-cache handling, so the base plugin's handling of the operation
        // comes first.
        super.afterDoOperation(afterDoOperationEventArgs);
        //获取被执行操作的标识
        if (afterDoOperationEventArgs.getOperateKey().equals("confirm")) {
            //操作执行后，获取操作执行结果
            OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
            //按照执行结果记录是否通过校验
            if (opResult.isSuccess()) {
                //使用缓存作为通过校验的标识
                getPageCache().put("validationPass","true");
            } else {
                // A failed confirm resets the flag, so an earlier success cannot let a later save
                // through.
                getPageCache().put("validationPass","false");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if("dataset".equals(key)){
            final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // Filters already on the control are kept and extended, not replaced.
            List<QFilter> qFilterList = ((BasedataEdit) getControl("dataset")).getQFilters();
            if(qFilterList==null){
                qFilterList = new ArrayList<>(16);
            }
            // getModelId returns 0 when no model is set, so the list then matches only datasets
            // whose model is 0.
            qFilterList.add(new QFilter("model","=",getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));

        }else if ("dimrelationinfo2".equals(key)){
            //根据选择的数据集取数据集下对应的维度，筛选出这些维度在业务模型中对应的关系，筛选掉在业务模型中不存在的维度及维度视图
            DynamicObject dataset = (DynamicObject)getModel().getValue("dataset");
            // Schemes are validated against the dataset's dimensions, so a dataset has to be
            // chosen first.
            if(dataset==null) {
                throw new KDBizException(ResManager.loadKDString("请先指定模板对应的数据集，再启用模板维度关系。",
                        "DimensionRelationPlugin_14", "epm-eb-formplugin"));
            }
            Long datasetId = dataset.getLong("id");

            //获取缓存
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            // The ids of the dataset's dimensions, from the model cache, decide which scheme rows
            // are valid.
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            List<Long> dimensionIds = dimensionList.stream().map(BaseCache::getId).collect(Collectors.toList());

            //方案范围
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            qFilter.and(new QFilter("affectrange", "=", DimRelationScope.TEMPLATE.getIndex()));
            qFilter.and(new QFilter("enable", "=", true));
            String sql = "id, number,entryentity.dimension as dimension,entryentity.dimview as dimview";
            // The query selects entry fields, so it returns one row per scheme entry, and a scheme
            // with three dimension rows appears three times.
            DynamicObjectCollection dimensionrelations = QueryServiceHelper.query("epm_dimensionrelation", sql, qFilter.toArray());

            //方案ids
            Set<Long> relationIds = dimensionrelations.stream().map(o -> (long) o.getLong("id")).collect(Collectors.toSet());
            //获取维度和视图信息
            Map<String, List<Long>> dimViewMap = modelCache.getViewGroupViewsByDataSet(datasetId);

            // 维度关系方案有一条无效 过滤整条方案
            for (DynamicObject relation : dimensionrelations) {
                //方案id
                Long relationId = (long) relation.getLong("id");
                //维度
                Long dimensionId = (long) relation.getLong("dimension");
                //维度视图
                Long dimViewId = (long) relation.getLong("dimview");

                if (!dimensionIds.contains(dimensionId)) {
                    relationIds.remove(relationId);
                }

                // A view id of 0 means the row has no view restriction, so only the dimension
                // check applies to it.
                if (dimViewId == 0L) {
                    continue;
                }

                Dimension dimension = modelCache.getDimension(dimensionId);
                // The view check is skipped when the dimension is missing from the cache or the
                // dataset lists no views for its number; in both cases the scheme is kept.
                if (dimension == null) {
                    continue;
                }
                //根据数据集得到维度视图
                if (dimViewMap.get(dimension.getNumber()) == null) {
                    continue;
                }
                // The row's view must be one of the dataset's views for that dimension number, or
                // the whole scheme is removed.
                Set<Long> viewSet = new HashSet<>(dimViewMap.get(dimension.getNumber()));
                if (!viewSet.contains(dimViewId)) {
                    relationIds.remove(relationId);
                }

            }

            final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl("dimrelationinfo2")).getQFilters();
            if(qFilterList==null){
                qFilterList = new ArrayList<>(16);
            }
            // Only schemes that passed every row check are offered in the lookup.
            qFilterList.add(new QFilter("id","in",relationIds));
            showParameter.setMultiSelect(true);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            // The selection is returned through closedCallBack under action id
            // "select_dimrelation", where it is checked before it is stored.
            showParameter.setCloseCallBack(new CloseCallBack(this,"select_dimrelation"));
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        if ("dimrelationinfo2".equals(e.getProperty().getName())) {
            // Only the first change is examined. A map value is keyed by scheme id, and those ids
            // are checked before the change is applied, so a failing check blocks it.
            ChangeData changeData = e.getChangeSet()[0];
            if (changeData.getNewValue() instanceof LinkedHashMap) {
                    LinkedHashMap<Long, DynamicObject> newValues = (LinkedHashMap<Long, DynamicObject>)changeData.getNewValue();
                    List<Long> ids = new ArrayList<>(newValues.keySet());
                    checkSelectedDimrelation(ids);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty dataEntityProperty = e.getProperty();
        switch (dataEntityProperty.getName()){
            case "dataset":
                // Changing the dataset clears the chosen schemes, because they were filtered for
                // the previous dataset.
                getModel().setValue("dimrelationinfo2",null);
                break;
            case "isreadonly":
                // 是只读时显示是否开启分析审批,清空runexaminewhenopen的值
                if(Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue())){
                    getView().setVisible(true, new String[] {"runexaminewhenopen"});
                    getView().setVisible(false, new String[] {"rptreadonly"});
                    // Both branches reset runexaminewhenopen to false, so a value set while the
                    // template was read-only never carries over.
                    getModel().setValue("runexaminewhenopen",Boolean.valueOf(false));
                }else{
                    // 不是只读时显示模板只读属性,清空runexaminewhenopen的值
                    getView().setVisible(false, new String[] {"runexaminewhenopen"});
                    getView().setVisible(true, new String[] {"rptreadonly"});
                    getModel().setValue("runexaminewhenopen",Boolean.valueOf(false));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key){
            case "select_dimrelation":
                if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    // An empty selection returns early and leaves the field as it was.
                    if(returnData.size()==0){
                        return;
                    }
                    List<Long> ids = returnData.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
                    // The check runs before setValue, so an invalid combination throws and the
                    // field keeps its old value.
                    checkSelectedDimrelation(ids);
                    getModel().setValue("dimrelationinfo2",ids.toArray(new Long[0]));

                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true whenever it does not throw; an empty list returns true without loading
     * anything.
     */
    private boolean checkSelectedDimrelation(List<Long> ids) {
        if (!ids.isEmpty()){
            //加载选择的关系方案
            Map<Object, DynamicObject> dimensionrelationMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(new Long[ids.size()]), "epm_dimensionrelation");
            List<DynamicObject> dimensionrelations = new ArrayList<>(dimensionrelationMap.values());

            //方案ids
            List<Long> relationIds = dimensionrelations.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            //选择了不同的关系方案时，相同的维度成员类型不能不一样，即同一维度，有的方案是按属性，有的按成员
            DynamicObject dataset = (DynamicObject) getModel().getValue("dataset");
            Long modelId = getModelId();
            // The business model of the dataset on the form is passed to each of the three checks
            // together with the model id.
            long businessmodelId = dataset.getLong("businessmodel_id");
            // The checks run in a fixed order (mixed property/member type, repeated dimensions and
            // views, then circular dependency), and the first one that fails throws.
            boolean dimPropertyNotSameType = DimensionRelationUtils.isDimPropertyNotSameType(modelId, businessmodelId, relationIds);
            if(dimPropertyNotSameType) {
                throw new KDBizException(ResManager.loadResFormat("已选多个维度关系中，同一个维度不能同时存在按属性和按成员，请重新选择。",
                            "DynamicTemplateEdit_3", "epm-eb-formplugin"));
            }
            //模板支持设置多个维度关系，但所选择的方案间维度及维度视图维度范围不能不能全出现重复。
            boolean dimRepeat = DimensionRelationUtils.isDimRepeat(modelId, businessmodelId, relationIds);

            if (dimRepeat == true) {
                throw new KDBizException(ResManager.loadResFormat("多个方案间维度及维度视图不允许出现两个以上的重复。",
                            "DynamicTemplateEdit_2","epm-eb-formplugin"));
            }
            //选择了不同的关系方案时，新增后不形成循环依赖
            boolean isCircle = DimensionRelationUtils.isCircle(modelId, businessmodelId, relationIds);
            if (isCircle){
                throw new KDBizException(ResManager.loadKDString("新增后将形成维度循环依赖，保存失败。",
                        "DimensionRelationPlugin_3","epm-eb-formplugin"));
            }
        }
        return true;
    }

    @Override
    public Long getModelId() {
        // The model id is read from the "model" field, and 0 is returned when it is empty so that
        // callers can build filters without a null check.
        Long modelId = (Long)this.getValue("model", "id");
        if (modelId == null) {
            return 0L;
        } else {
            return modelId;
        }
    }

    public String getBizModelKey() {
        // Names the dataset field as this plugin's business-model key.
        return "dataset";
    }


    /**
     * 隐藏维度关系启用控件
     */
    @Override
    public void afterSetBgDefaultField() {
        // After the base defaults are applied, the relation switch is hidden.
        super.afterSetBgDefaultField();
        getView().setVisible(false, new String[] {"isrelation"});
    }
}

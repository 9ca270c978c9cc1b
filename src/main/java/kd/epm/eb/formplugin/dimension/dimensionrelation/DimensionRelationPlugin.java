/*
 * Backs the edit form for a dimension relation scheme, whose entry rows each hold one dimension
 * together with its views and an optional custom property. The affect-range field decides the
 * scope. In business-model scope, business models must be picked, only two rows are allowed, and
 * views are limited to the one view the selected models share for each dimension. The lookup
 * filters, the enabling of buttons and cells, and the clearing of dependent values all read the
 * current model, affect range and rows. On save, validate runs first. Only then are the name
 * suffix, sequence, audit fields and version stamped, and conflict checks against templates are
 * delegated to DimensionRelationUtils.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.viewgroup.ViewGroupServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The plugin passes itself as the before-F7 and after-F7 listener, so the lookups for the fields
 * registered in registerListener are routed to beforeF7Select and afterF7Select below.
 */
public class DimensionRelationPlugin extends AbstractListPlugin implements BeforeF7SelectListener{
    /**
     * These are keys of form fields, entry fields and toolbar buttons. An AFFECTRANGE value equal
     * to the DimRelationScope.BIZMODEL index switches the form into business-model scope.
     */
    private static final String BUSINESSMODEL = "businessmodel";
    private static final String DIMENSION = "dimension";
    private static final String DIMENSION_PROPERTY = "dimproperty";
    private static final String DIMENSION_VIEW = "dimviews";
    private static final String AFFECTRANGE = "affectrange";
    private static final String BTN_ADD = "btn_add";
    private static final String BTN_DEL = "btn_del";

    private static final String BTN_UP = "btn_up";
    private static final String BTN_DOWN = "btn_down";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * This is the row ceiling for schemes outside business-model scope. It is enforced both by
     * disabling the add button and again in validate.
     */
    private static final int DIM_MAX_COUNT = 6;
    /**
     * This value is used twice: as the minimum row count for every scheme, and as the exact row
     * count for business-model scope, where validate rejects more rows and the add button stops at
     * this count.
     */
    private static final int DIM_MIN_COUNT = 2;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the view field gets an after-F7 listener, which is why afterF7Select can cast the
        // event source to MulBasedataEdit and check only view grouping.
        this.addF7SelectListener(this, BUSINESSMODEL, DIMENSION, DIMENSION_VIEW, DIMENSION_PROPERTY);
        this.addAfterF7SelectListener(this, DIMENSION_VIEW);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model must be filled in first, because getModelId reads it and every later query by
        // model depends on that.
        super.afterCreateNewData(e);
        //模型
        getModel().setValue("model", this.getView().getFormShowParameter().getCustomParam("modelId"));
        //影响范围
        getView().setEnable(false, AFFECTRANGE);
        //按维度设置视图和属性是否可录入
        setViewEnable();
        //业务模型可见性
        setBusinessModelVisible();
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The affect range is locked on every bind, while the remaining locks apply only to
        // records that already exist (isModify).
        super.beforeBindData(e);
        getView().setEnable(false, AFFECTRANGE);
        if (isModify()) {
            //编码不可修改
            getView().setEnable(Boolean.FALSE, "number");
            //按钮
            setBtnAddEnable();
            // In a scheme that is in use, the header controls and the row buttons are disabled in
            // one call. The cells are then disabled row by row, because entry cells are enabled
            // per row index.
            if (checkInUse()){
                //如果在使用的维度关系则不允许修改
                List<String> ctrl = Arrays.asList(BUSINESSMODEL, AFFECTRANGE, BTN_ADD, BTN_DEL, BTN_UP, BTN_DOWN);
                getView().setEnable(false, ctrl.toArray(new String[0]));
                DynamicObjectCollection entryEntitys = getModel().getEntryEntity(ENTRYENTITY);
                for (int i = 0; i < entryEntitys.size(); i++) {
                    getView().setEnable(false, i, DIMENSION);
                    getView().setEnable(false, i, DIMENSION_VIEW);
                    getView().setEnable(false, i, DIMENSION_PROPERTY);
                }
            }else{
                // For a scheme not in use, each row's view and property cells are enabled
                // according to its dimension, as on a new record.
                setViewEnable();
            }
            //业务模型可见性
            setBusinessModelVisible();
        }
    }

    /**
     * 校验维度关系是否已经在使用
     */
    private Boolean checkInUse() {
        // The scheme counts as in use if a member relation record points at its id. If none does,
        // the second query checks whether any template of the same model lists the id in
        // dimrelationinfo2; that query runs only after the first one finds nothing.
        boolean isUse = false;
        Object object = getModel().getValue("id");
        Long id = IDUtils.toLong(object);
        if (object != null) {
            isUse = QueryServiceHelper.exists("epm_dimmemberrelation", new QFilter[]{new QFilter("relationid", QCP.equals, id)});
        }
        if (!isUse) {
            QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
            qFilter.and(new QFilter("dimrelationinfo2.fbasedataid", QCP.equals, id));
            isUse = QueryServiceHelper.exists("eb_templateentity", qFilter.toArray());
        }
        return isUse;
    }

    /**
     * 影响范围选择了业务模型，业务模型控件才可见
     */
    private void setBusinessModelVisible() {
        // A null affect range hides the business-model field, just as any scope other than
        // BIZMODEL does.
        boolean isVisible = false;
        Object range = getModel().getValue(AFFECTRANGE);
        if (range != null) {
            isVisible = DimRelationScope.BIZMODEL.getIndex().equals(range);
        }
        getView().setVisible(isVisible, BUSINESSMODEL);
    }

    /**
     * This is called when the affect range changes, so that business models picked under the
     * previous scope are dropped.
     */
    private void setBusinessmodelEmpty() {
        getModel().setValue(BUSINESSMODEL, null);
    }

    /**
     * The rows themselves are kept and only their dimension, view and property values are blanked.
     * Because the values are written straight onto the row objects, updateView re-renders the
     * entry grid so the cleared cells show up.
     */
    private void clearEntryEntityData() {
        DynamicObjectCollection entryEntitys = getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject entryEntity : entryEntitys) {
            entryEntity.set(DIMENSION, null);
            entryEntity.set(DIMENSION_VIEW, null);
            entryEntity.set(DIMENSION_PROPERTY, null);
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * A row without a dimension gets both its view and its property cells disabled. Otherwise each
     * cell follows checkHasView and checkHasProperty for that row's dimension.
     */
    private void setViewEnable() {
        DynamicObjectCollection entryEntitys = getModel().getEntryEntity(ENTRYENTITY);
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject entity = entryEntitys.get(i);
            DynamicObject dimension = entity.getDynamicObject(DIMENSION);

            boolean viewEnable = false;
            boolean propertyEnable = false;
            if (dimension != null) {
                viewEnable = checkHasView(dimension);
                propertyEnable = checkHasProperty(dimension);
            }
            this.getView().setEnable(viewEnable, i, DIMENSION_VIEW);
            this.getView().setEnable(propertyEnable, i, DIMENSION_PROPERTY);
        }
    }

    /**
     * A dimension takes views unless its number appears in View.NoViewDimNums.
     */
    private Boolean checkHasView(DynamicObject dimension) {
        String dimNumber = dimension.getString("number");
        return !View.NoViewDimNums.contains(dimNumber);
    }

    /**
     * A system dimension other than Entity returns false without any query. Custom dimensions, and
     * Entity, return true only when eb_customproperty holds a record for this model and dimension
     * id.
     */
    private Boolean checkHasProperty(DynamicObject dimension) {
        String dimNumber = dimension.getString("number");
        if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber) && dimension.getBoolean("issysdimension")){
            return false;
        }
        //查询自定义属性，如果有属性，则可以录入自定义属性
        QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
        qFilter.and(new QFilter("dimension", QCP.equals, dimension.getLong("id")));
        return QueryServiceHelper.exists("eb_customproperty", qFilter.toArray());
    }


    @Override
    public Long getModelId() {
        return ((DynamicObject) getModel().getValue("model")).getLong("id");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // A scope change resets everything that depended on the old scope: field visibility,
            // the chosen business models and the row values. The add-button limit is then
            // recomputed, because it switches between two and six.
            case AFFECTRANGE:
                //设置业务模型可见性并清空相关值
                setBusinessModelVisible();
                setBusinessmodelEmpty();
                clearEntryEntityData();
                setBtnAddEnable();
                break;
            case DIMENSION:
                afterSelectDimension(e);
                break;
            // The dimensions and views in the rows were checked against the previous business
            // models, so they are cleared.
            case BUSINESSMODEL:
                clearEntryEntityData();
                break;
        }
    }


    /**
     * Only the first entry of the change set is read, and its row index targets the view and
     * property cells. An empty change set does nothing.
     */
    private void afterSelectDimension(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length <= 0) {
            return;
        }
        int rowIndex = changeSet[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();
        // Clearing the dimension disables both the property and the view cell of that row.
        if (newValue == null) {
            this.getView().setEnable(false, rowIndex, DIMENSION_PROPERTY, DIMENSION_VIEW);
        } else {
            DynamicObject dim = (DynamicObject) getModel().getValue(DIMENSION, rowIndex);
            if (dim != null) {
                String dimNumber = dim.getString("number");
                //视图是否可录入
                Boolean hasView = checkHasView(dim);
                getView().setEnable(hasView, rowIndex, DIMENSION_VIEW);
                //清空视图内容
                getModel().setValue(DIMENSION_VIEW, null, rowIndex);
                if (hasView){
                    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
                    Object range = getModel().getValue(AFFECTRANGE);
                    // In business-model scope the view is filled in automatically with the view
                    // that every selected business model uses for this dimension number. For
                    // example, if models A and B both map it to 101, the result is 101. If B maps
                    // it to 102 instead, the second pass finds a mismatch and the thrown exception
                    // aborts with a message naming the dimension.
                    if(DimRelationScope.BIZMODEL.getIndex().equals(range)){
                        Set<Long> businessIds = getBusinessModelIds();
                        Long viewId = 0L;
                        //求出在业务模型中该维度唯一不变的视图
                        for (Long businessId : businessIds) {
                            Map<String, Long> views = modelCache.getViewsByBusModelIncludeBase(businessId);
                            Long tempViewId = views.get(dimNumber);
                            // A viewId of 0 means "not yet set". If the first model has no view
                            // for the dimension, viewId becomes null and only matches another
                            // null.
                            if (viewId != null && viewId.longValue() == 0L) {
                                viewId = tempViewId;
                            } else if (!Objects.equals(viewId, tempViewId)) {
                                throw new KDBizException(ResManager.loadResFormat("当前选择的业务模型在%1维度不存在共同的维度视图。", DimensionRelationPlugin.class.getSimpleName() + "_8","epm-eb-formplugin", dim.getString("name")));
                            }
                        }
                        getModel().setValue(DIMENSION_VIEW, viewId, rowIndex);

                    }else {
                        //方案下唯一标价视图
                        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
                        qFilter.and(new QFilter("dimension", QCP.equals, dim.getPkValue()));
                        qFilter.and(new QFilter("source", QCP.equals, "1"));
                        DynamicObject queryOne = QueryServiceHelper.queryOne("eb_dimensionview","id",qFilter.toArray());
                    }
                }
                //属性是否可录入
                Boolean hasProperty = checkHasProperty(dim);
                getView().setEnable(hasProperty, rowIndex, DIMENSION_PROPERTY);
                //清空自定义属性内容
                getModel().setValue(DIMENSION_PROPERTY, null, rowIndex);
            }
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // If validation fails, the save is cancelled and the method returns at once, so no
            // name, sequence or audit value is written for a save that will not happen.
            if (!validate()) {
                args.setCancel(true);
                return;
            }
            Object range = getModel().getValue(AFFECTRANGE);
            // Names in business-model scope get the "(*)" suffix exactly once. For example,
            // "Sales" becomes "Sales(*)", while "Sales(*)" is left as it is on a later save.
            if(DimRelationScope.BIZMODEL.getIndex().equals(range)) {
                String name = getModel().getValue("name").toString();
                String end = "(*)";
                if(!name.endsWith(end)){
                    name += end;
                }
                getModel().setValue("name", name);
            }
            // A new record takes the "dseq" custom parameter plus one as its sequence. For
            // example, "4" gives 5, and a missing parameter gives 1. The creator and creation time
            // are set only here, for new records.
            if(!isModify()){
                Object seqObj = getView().getFormShowParameter().getCustomParam("dseq");
                if (Objects.isNull(seqObj)){
                    getModel().setValue("dseq", 1);
                }else {
                    getModel().setValue("dseq", Integer.parseInt(seqObj.toString()) + 1);
                }
                getModel().setValue("createtime", TimeServiceHelper.now());
                getModel().setValue("creator", UserUtils.getUserId());
            }
            // The modifier and modification time are stamped on every save, whether the record is
            // new or existing.
            getModel().setValue("modifytime", TimeServiceHelper.now());
            getModel().setValue("modifier", UserUtils.getUserId());
            //设置LongId
            getModel().setValue("version", DBServiceHelper.genGlobalLongId());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        setBtnAddEnable();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        setBtnAddEnable();
    }

    /**
     * The add button stays enabled while the row count is below the limit. For example, with five
     * rows and any other scope it is enabled, and it turns off at six. In business-model scope it
     * turns off once two rows exist.
     */
    private void setBtnAddEnable() {
        int rowCount = getModel().getEntryRowCount(ENTRYENTITY);
        int limit = DIM_MAX_COUNT;
        if(DimRelationScope.BIZMODEL.getIndex().equals(getModel().getValue(AFFECTRANGE))){
            limit = DIM_MIN_COUNT;
        }
        if (rowCount < limit) {
            getView().setEnable(true, BTN_ADD);
        } else {
            getView().setEnable(false, BTN_ADD);
        }
    }

    /**
     * The checks run in a fixed order, and the first one that fails shows its notification and
     * returns false. The order is: row counts, row contents, number format, name, and then the
     * conflict checks for enabled business-model schemes.
     */
    private boolean validate() {
        // The id is passed on to checkNameRepeat and to the three conflict helpers as this
        // scheme's own relation id.
        Long id = (Long) getModel().getValue("id");
        Object number = getModel().getValue("number");
        Object name = getModel().getValue("name");

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        // Every scheme needs at least two rows. Rows are counted even if their dimension is still
        // empty; empty rows are caught in the loop below.
        if (entryEntity.size() < DIM_MIN_COUNT) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择至少2个维度。", DimensionRelationPlugin.class.getSimpleName() + "_9", "epm-eb-formplugin"));
            return false;
        }
        // In business-model scope any row count above two is rejected. Together with the
        // minimum-row check, this leaves exactly two rows.
        if(DimRelationScope.BIZMODEL.getIndex().equals(getModel().getValue(AFFECTRANGE)) && entryEntity.size() > DIM_MIN_COUNT){
            this.getView().showErrorNotification(ResManager.loadKDString("影响范围为业务模型的方案只能选择两个维度。", DimensionRelationPlugin.class.getSimpleName() + "_17","epm-eb-formplugin"));
            return false;
        }
        if (entryEntity.size() > DIM_MAX_COUNT) {
            this.getView().showErrorNotification(ResManager.loadKDString("最多允许选择6个维度。", DimensionRelationPlugin.class.getSimpleName() + "_12", "epm-eb-formplugin"));
            return false;
        }

        // The Account dimension is barred only when the scope is business model and more than one
        // business model is selected. With a single business model, Account is accepted.
        boolean notAccount = false;//无科目
        //一个维度关系多个业务模型，不允许选择科目
        MulBasedataDynamicObjectCollection businessCollection =  (MulBasedataDynamicObjectCollection)getModel().getValue(BUSINESSMODEL);
        if(DimRelationScope.BIZMODEL.getIndex().equals(getModel().getValue(AFFECTRANGE)) && businessCollection.size() > 1){
            notAccount = true;
        }
        // Every row must name a dimension. A view is required only when that dimension takes
        // views, and the property is never required here.
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject dimension = dynamicObject.getDynamicObject(DIMENSION);
            if (dimension == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写关联维度。", DimensionRelationPlugin.class.getSimpleName() + "_10", "epm-eb-formplugin"));
                return false;
            }
            if (checkHasView(dimension)){
                DynamicObjectCollection dimViews = dynamicObject.getDynamicObjectCollection(DIMENSION_VIEW);
                if (CollectionUtils.isEmpty(dimViews)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写维度视图。", DimensionRelationPlugin.class.getSimpleName() + "_11", "epm-eb-formplugin"));
                    return false;
                }
            }
            if(notAccount && StringUtils.equals(SysDimensionEnum.Account.getNumber(), dimension.getString("number"))){
                this.getView().showErrorNotification(ResManager.loadKDString("选择科目时，不允许使用多个业务模型。", DimensionRelationPlugin.class.getSimpleName() + "_16","epm-eb-formplugin"));
                return false;
            }
        }
        // The number checks run only when a number is present. The duplicate check comes first and
        // applies only to new records; see checkNumberRepeat.
        if (Objects.nonNull(number)) {
            String num = number.toString();
            String numTrim = num.trim();
            if (checkNumberRepeat(num)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("编码已经存在。", DimensionRelationPlugin.class.getSimpleName() + "_0",
                                "epm-eb-formplugin"));
                return false;
            }
            // Comparing the number with its trimmed copy rejects leading or trailing whitespace.
            // For example, " AB" differs from "AB" and fails.
            if (!num.equals(numTrim)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("编码不允许输入空格。", DimensionRelationPlugin.class.getSimpleName() + "_6",
                                "epm-eb-formplugin"));
                return false;
            }
            // String.matches must cover the whole string, so this check fails only when every
            // character of the number falls within the given range.
            if (num.matches("[\u4e00-\u9fa5]+")) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("编码不允许输入中文。", DimensionRelationPlugin.class.getSimpleName() + "_2",
                                "epm-eb-formplugin"));
                return false;
            }
            // NumberCheckUtils returns a message when the number breaks its rule; an empty or null
            // result means the number passed.
            String tip = NumberCheckUtils.checkNumberRule(num);
            if (StringUtils.isNotEmpty(tip)){
                this.getView().showErrorNotification(tip);
                return false;
            }
        }
        // A missing or empty name fails in the final else branch. Otherwise the name must be
        // unique within the model, not counting this record itself.
        if (name != null && !StringUtils.isEmpty(name.toString())) {
            if (checkNameRepeat(name.toString(),id)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("名称已存在。", DimensionRelationPlugin.class.getSimpleName() + "_13",
                                "epm-eb-formplugin"));
                return false;
            }
            // The conflict checks against other schemes run only for enabled schemes in
            // business-model scope. A disabled scheme saves without them.
            boolean enable = (boolean)getModel().getValue("enable");
            if(enable && DimRelationScope.BIZMODEL.getIndex().equals(getModel().getValue(AFFECTRANGE))){
                Long modelId = getModelId();
                Set<Long> businessIds = getBusinessModelIds();
                if(businessIds.size() == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", DimensionRelationPlugin.class.getSimpleName() + "_5","epm-eb-formplugin"));
                    return false;
                }
                // For each business model, every template that uses relations is checked with its
                // own relation ids plus this scheme's id. If no template exists, this scheme's id
                // is checked alone, using a fresh list.
                for (Long businessId : businessIds) {
                    List<DynamicObject> templates = getTemplates(modelId,businessId);
                    if(templates != null && templates.size() > 0) {
                        for (DynamicObject template : templates) {
                            DynamicObjectCollection dimrelationinfos = template.getDynamicObjectCollection("dimrelationinfo2");
                            // These are the ids of the relations the template references. Each
                            // helper below appends this scheme's id to the list it receives before
                            // delegating.
                            List<Long> dimRelations = dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
                            //校验0：同一个维度不能既有按维度成员设置的，又有按维度属性设置的
                            boolean dimPropertyNotSameType = isDimPropertyNotSameType(modelId, businessId, id, dimRelations);
                            if(dimPropertyNotSameType){
                                getView().showErrorNotification(ResManager.loadResFormat("已选多个维度关系中，同一个维度不能同时存在按属性和按成员，请重新选择。", "DynamicTemplateEdit_3", "epm-eb-formplugin", new Object[0]));
                                return false;
                            }
                            //校验1：不能出现同一维度或维度视图在多个方案间或方案内重复
                            boolean dimRepeat = isDimRepeat(modelId, businessId, id, dimRelations);
                            if(dimRepeat){
                                getView().showErrorNotification(ResManager.loadResFormat("多个方案间维度及维度视图不允许出现两个以上的重复。", "DynamicTemplateEdit_2", "epm-eb-formplugin", new Object[0]));
                                return false;
                            }
                            //校验2：维度间不能循环依赖
                            boolean circle = isCircle(modelId, businessId, id, dimRelations);
                            if(circle){
                                this.getView().showErrorNotification(ResManager.loadKDString("新增后将形成维度循环依赖，保存失败。", DimensionRelationPlugin.class.getSimpleName() + "_3","epm-eb-formplugin"));
                                return false;
                            }
                        }
                    }else {
                        //没有模板引用该业务模型时，校验是否跟同业务模型的其它方案冲突
                        //校验0：同一个维度不能既有按维度成员设置的，又有按维度属性设置的
                        boolean dimPropertyNotSameType = isDimPropertyNotSameType(modelId, businessId, id, new ArrayList<>(10));
                        if(dimPropertyNotSameType){
                            this.getView().showErrorNotification(ResManager.loadResFormat("同一维度与维度视图的组合，只支持一种设置方式，要么按维度成员设置，要么按维度属性设置。", "DynamicTemplateEdit_4", "epm-eb-formplugin", new Object[0]));
                            return false;
                        }
                        boolean dimRepeat = isDimRepeat(modelId, businessId, id, new ArrayList<>(10));
                        if(dimRepeat){
                            this.getView().showErrorNotification(ResManager.loadResFormat("多个方案间维度及维度视图不允许出现两个以上的重复。", "DynamicTemplateEdit_2", "epm-eb-formplugin", new Object[0]));
                            return false;
                        }
                        boolean circle = isCircle(modelId, businessId, id, new ArrayList<>(10));
                        if(circle){
                            this.getView().showErrorNotification(ResManager.loadKDString("新增后将形成维度循环依赖，保存失败。", DimensionRelationPlugin.class.getSimpleName() + "_3","epm-eb-formplugin"));
                            return false;
                        }
                    }
                }
            }

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("名称不允许为空。", DimensionRelationPlugin.class.getSimpleName() + "_1", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }
    /**
     * The full template objects are loaded so that the dimrelationinfo2 collection is available.
     * Templates are restricted to this model, to datasets of the given business model, and to
     * isrelation "1". Templates with an empty dimrelationinfo2 are dropped, so a non-empty result
     * always carries relation ids.
     */
    private List<DynamicObject> getTemplates(Long modelId, Long bizModelId){
        String selectFields = "id,name,number,model,dataset,dataset.businessmodel,dimrelationinfo2";
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and(new QFilter("dataset.businessmodel", QCP.equals, bizModelId));
        qFilter.and(new QFilter("isrelation", QCP.equals, "1"));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_templateentity", selectFields, qFilter.toArray());
        return Arrays.stream(dynamicObjects).filter(e->e.getDynamicObjectCollection("dimrelationinfo2").size() > 0).collect(Collectors.toList());
    }

    /**
     * 1、同一维度既有按维度成员设置的、又有按维度属性设置的
     */
    public boolean isDimPropertyNotSameType(Long modelId, Long bizModelId, Long newRelationId, List<Long> relationIds){
        relationIds.add(newRelationId);
        return DimensionRelationUtils.isDimPropertyNotSameType(modelId,bizModelId,relationIds);
    }
    /**
     * 2、判断当前业务模型的当前方案跟其他方案的维度和视图（除基础维度、基础维度视图之外）是否重复
     */
    public boolean isDimRepeat(Long modelId, Long bizModelId, Long newRelationId, List<Long> relationIds){
        relationIds.add(newRelationId);
        return DimensionRelationUtils.isDimRepeat(modelId,bizModelId,relationIds);

    }
    /**
     * 3、判断维度间循环依赖
     */
    public boolean isCircle(Long modelId, Long bizModelId, Long newRelationId, List<Long> relationIds){
        relationIds.add(newRelationId);
        return DimensionRelationUtils.isCircle(modelId, bizModelId, relationIds);
    }




    /**
     * 校验编码是否重复
     */
    private boolean checkNumberRepeat(String number) {
        if (!isModify()) {
            QFilter qf = new QFilter("model", QCP.equals,getModelId());
            qf.and(new QFilter("number", QCP.equals, number));
            return QueryServiceHelper.exists("epm_dimensionrelation", new QFilter[] {qf});
        }
        return false;
    }

    /**
     * 校验名称是否重复
     */
    private boolean checkNameRepeat(String name, Long id) {
        QFilter qf = new QFilter("model", QCP.equals,getModelId());
        qf.and(new QFilter("id", QCP.not_equals, id));
        qf.and(new QFilter("name", QCP.equals, name));
        return QueryServiceHelper.exists("epm_dimensionrelation", new QFilter[] {qf});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();

        switch (key) {
            case BUSINESSMODEL:
                businessModelBeforeF7(event);
                break;
            case DIMENSION:
                dimensionBeforeF7(event, key);
                break;
            case DIMENSION_VIEW:
            case DIMENSION_PROPERTY:
                beforeSelectViewOrProperty(event, key);
                break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        super.afterF7Select(event);
        String key = ((MulBasedataEdit)event.getSource()).getFieldKey();
        if (DIMENSION_VIEW.equals(key)) {
            Object[] viewIds = event.getListSelectedRowCollection().getPrimaryKeyValues();
            boolean sameGroupIdByViews = ViewGroupServiceHelper.getInstance().isSameGroupIdByViews(
                    Arrays.stream(viewIds).map(IDUtils::toLong).collect(Collectors.toList()));
            if (!sameGroupIdByViews) {
                throw new KDBizException(ResManager.loadKDString("请选择相同视图分组下的视图。",
                        DimensionRelationPlugin.class.getSimpleName() + "_22", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Entries whose fbasedataid is null are skipped, and collecting into a Set drops duplicate
     * business model ids.
     */
    private Set<Long> getBusinessModelIds(){
        MulBasedataDynamicObjectCollection businessCollection = (MulBasedataDynamicObjectCollection)getModel().getValue(BUSINESSMODEL);
        return businessCollection.stream().filter(e->e.getDynamicObject("fbasedataid") != null).map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
    }



    /**
     * 选择维度时：过滤当前维度并+不能关联的普通维度+在当前业务模型+当前方案下
     */
    private void dimensionBeforeF7(BeforeF7SelectEvent event, String key) {
        Object range = getModel().getValue(AFFECTRANGE);
        // Without an affect range the lookup is cancelled, since the candidate set depends on the
        // scope.
        if (range == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择影响范围。", DimensionRelationPlugin.class.getSimpleName() + "_4", "epm-eb-formplugin"));
            event.setCancel(true);
            return;
        }
        long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = null;
        if(DimRelationScope.BIZMODEL.getIndex().equals(range)){
            Set<Long> businessIds = getBusinessModelIds();
            if(businessIds.size() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", DimensionRelationPlugin.class.getSimpleName() + "_5","epm-eb-formplugin"));
                event.setCancel(true);
                return;
            }
            for (Long businessId : businessIds) {
                if(dimensionList == null){
                    dimensionList = modelCache.getDimensionListByBusModel(businessId);
                }else{
                    List<Dimension> list = modelCache.getDimensionListByBusModel(businessId);
                    // Each further business model narrows the list by List.contains, which matches
                    // entries through Dimension.equals.
                    dimensionList = dimensionList.stream().filter(item->list.contains(item)).collect(Collectors.toList());
                }
            }
        }else{
            //判断方案下是否存在
            QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
            DynamicObjectCollection doc = QueryServiceHelper.query("epm_dimension","id", new QFilter[] {qFilter});
            // If the model has no dimensions, the method returns without adding any id filter, and
            // the lookup opens with only the control's own filters.
            if (doc == null || doc.size() == 0){
                return;
            }
            dimensionList = modelCache.getDimensionList();
        }
        Set<Long> dimensionIds = new HashSet<>(16);
        if (dimensionList != null){
            dimensionIds = dimensionList.stream().map(BaseCache::getId).collect(Collectors.toSet());
        }
        dimensionIds.removeAll(getExistDimensionSet());
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            //设置当前维度默认选中并可以选择
            DynamicObject value = (DynamicObject)this.getModel().getValue(key);
            if (value != null){
                Long pkValue = (Long)value.getPkValue();
                dimensionIds.add(pkValue);
                showParameter.setSelectedRow(value.getPkValue());
            }
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("id", QCP.in, dimensionIds));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq"));
        }
    }

    /**
     * The business-model lookup keeps the control's existing filters and adds a restriction to the
     * current model.
     */
    private void businessModelBeforeF7(BeforeF7SelectEvent event) {
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BUSINESSMODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", QCP.equals, getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * 已选择的维度视图控制
     */
    private void beforeSelectViewOrProperty(BeforeF7SelectEvent event, String key) {
        int row = event.getRow();

        DynamicObject dim = (DynamicObject) getModel().getValue(DIMENSION, row);
        if (dim == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度。", DimensionRelationPlugin.class.getSimpleName() + "_7", "epm-eb-formplugin"));
            event.setCancel(true);
            return;
        }
        long modelId = this.getModelId();
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            Object range = getModel().getValue(AFFECTRANGE);
            // In business-model scope, the view lookup offers the shared view of the selected
            // models plus every view whose baseview is that view. For example, if the shared view
            // is 101 and views 201 and 202 have baseview 101, the lookup offers {201, 202, 101}.
            // Mismatching models cancel the lookup instead of throwing.
            if(DimRelationScope.BIZMODEL.getIndex().equals(range) && DIMENSION_VIEW.equals(key)) {
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                Set<Long> businessIds = getBusinessModelIds();
                if (businessIds.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", DimensionRelationPlugin.class.getSimpleName() + "_5", "epm-eb-formplugin"));
                    event.setCancel(true);
                    return;
                }
                Long viewId = 0L;
                //求出在业务模型中该维度唯一不变的视图
                for (Long businessId : businessIds) {
                    Map<String, Long> views = modelCache.getViewsByBusModelIncludeBase(businessId);
                    Long tempViewId = views.get(dim.getString("number"));
                    if (viewId != null && viewId.longValue() == 0L) {
                        viewId = tempViewId;
                    } else if (!Objects.equals(viewId, tempViewId)) {
                        this.getView().showTipNotification(ResManager.loadResFormat("当前选择的业务模型在%1维度不存在共同的维度视图，无法设置维度视图。", DimensionRelationPlugin.class.getSimpleName() + "_18", "epm-eb-formplugin", dim.getString("name")));
                        event.setCancel(true);
                        return;
                    }
                }
                QFilter qFilter = new QFilter("baseview", QCP.equals, viewId);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dimensionview", "id", qFilter.toArray());
                List<Long> viewIds = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                viewIds.add(viewId);
                qFilterList.add(new QFilter("id", QCP.in, viewIds));
            }else {
                // In every other case, and always for the property field, the choices are limited
                // to this row's dimension within the current model.
                qFilterList.add(new QFilter("dimension", QCP.equals, dim.getLong("id")));
                qFilterList.add(new QFilter("model", QCP.equals, modelId));
            }

            // A property takes a single selection, while views allow several; validate reads the
            // views as a collection.
            if (DIMENSION_PROPERTY.equals(key)) {
                showParameter.setMultiSelect(false);
            } else {
                showParameter.setMultiSelect(true);
            }
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * 获得当前维度设置已经选择的维度Ids
     */
    private Set<Long> getExistDimensionSet() {
        DynamicObjectCollection entryEntitys = getModel().getEntryEntity(ENTRYENTITY);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject entity : entryEntitys) {
            DynamicObject dynamicObject = entity.getDynamicObject(DIMENSION);
            if (dynamicObject != null) {
                ids.add(dynamicObject.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * A record counts as already persisted when its id is present and not zero. For example, a new
     * form whose id reads "0" gives false.
     */
    private Boolean isModify() {
        boolean isModify = false;
        Object id = getModel().getValue("id");
        if (id != null) {
            isModify = Long.parseLong(id.toString()) != 0;
        }
        return isModify;
    }
}

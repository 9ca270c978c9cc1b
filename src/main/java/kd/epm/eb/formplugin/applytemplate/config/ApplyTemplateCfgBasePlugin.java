/*
 * Builds a form whose apply-column entry grid, three dimension check-box panels and business-plan
 * entry grid are all generated at runtime from an apply template's column configuration and the
 * row dimensions passed in the form's custom parameters. loadCustomControlMetas sends the client
 * the field layouts and stores the sorted column list as JSON in the show parameter.
 * getEntityType, beforeBindData and onGetControl then rebuild the same layouts from that parameter
 * to add matching data properties, runtime controls and editors, so every builder must yield the
 * same keys each time it runs. The page cache carries the dimensions chosen per use type and the
 * dimension last opened in a member selector. dynamicCreateEntryField, exposed to subclasses,
 * rebuilds the business-plan entry from those chosen dimensions, and member selectors on that
 * entry are limited to each column's configured member ranges.
 */
package kd.epm.eb.formplugin.applytemplate.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.helper.CustomControlHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description : 申请模板配置基类插件
 */
public class ApplyTemplateCfgBasePlugin extends AbstractFormPlugin {

    /**
     * Column configuration parsed from the show parameter's JSON and reused for the rest of this
     * plugin instance; getColumnListFromParam fills it lazily, and it stays null while no JSON is
     * present.
     */
    private ColumnList columnList;

    @Override
    public void initialize() {
        super.initialize();
        // Both entry-grid keys are registered as custom controls on the view; their columns are
        // built at runtime by the methods below.
        IFormView view = this.getView();
        // 注册自定义控件
        view.addCustomControls(new String[] { "entryentity_businessplan",
            "entryentity_apply" });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Attaches member-selector filters to the business-plan dimension columns.
        this.addBaseDataListener();
    }

    /**
     * 维度成员过滤
     * 维度成员选择器过滤:根据模型+视图+维度+维度成员编码范围
     * 如果存在范围设置内的维度，则根据选择器的范围设置进行过滤。
     */
    private void addBaseDataListener() {
        // Nothing is registered when the show parameter holds no column list or the list has no
        // columns.
        ColumnList columnList = getColumnListFromParam();
        if (columnList == null) {
            return;
        }
        Collection<BaseColumn> columns = columnList.getColumns();
        if (CollectionUtils.isEmpty(columns)) {
            return;
        }

        // Dimension numbers whose use type is business planning, taken from the per-use-type
        // selections kept in the page cache.
        List<ApplyTemplateDimCfgEntity> dimCfgList = this.getDimCfgList();
        // 获取业务规划维度
        List<String> dimBusinessNumList = dimCfgList.stream().filter(t -> DimUseTypeEnum.BUSINESS_PLAN.getValue().equals(t.getUsetype())).map(t -> t.getDimnum()).collect(Collectors.toList());

        // 遍历列信息
        for (BaseColumn column: columns) {
            // 维度
            if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {

                // 维度
                if (column instanceof DimensionColumn) {
                    // Plain dimension columns carry their own dimension number; the relation and
                    // row variants below have to load it from epm_dimension by id.
                    DimensionColumn dimensionColumn = (DimensionColumn) column;
                    String dimNumber = dimensionColumn.getDimNumber();
                    long businessModelId = dimensionColumn.getBussinessModelId();
                    long dimensionId = dimensionColumn.getDimensionId();
                    List<DimensionMemberRange> dimensionMemberRanges = dimensionColumn.getDimensionMemberRanges();

                    // 维度不在业务规划维度内，不处理
                    if (!dimBusinessNumList.contains(dimNumber)) {
                        // Dimensions not chosen for business planning get no filter, even if the
                        // template has a column for them.
                        continue;
                    }

                    // 获取维度成员控件
                    BasedataEdit basedataEdit = this.getControl(this.getBusinessPlanEntryColKey(dimNumber+"_name"));
                    // 注册选择器监听事件
                    if (basedataEdit == null) {
                        // Without a control under that key there is nothing to attach the filter
                        // to, so the column is skipped.
                        continue;
                    }
                    // The lambda captures this column's model id, dimension id and member ranges,
                    // so each selector is filtered by its own column's settings when it opens.
                    basedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent ->
                            beforeFilterDimensionF7(businessModelId, dimensionId, dimensionMemberRanges, beforeF7SelectEvent)
                    );
                // 关联维度
                } else if (column instanceof RelationDimensionColumn) {
                    RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
                    long businessModelId = relationDimensionColumn.getBussinessModelId();
                    long dimensionId = relationDimensionColumn.getDimensionId();
                    List<DimensionMemberRange> dimensionMemberRanges = relationDimensionColumn.getDimensionMemberRanges();
                    // Loaded from cache by id only to get the dimension number used for the
                    // business-plan check and the control key.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(relationDimensionColumn.getDimensionId(), "epm_dimension");
                    String number = dynamicObject.getString("number");

                    // 维度不在业务规划维度内，不处理
                    if (!dimBusinessNumList.contains(number)) {
                        continue;
                    }

                    // 获取维度成员控件
                    BasedataEdit basedataEdit = this.getControl(this.getBusinessPlanEntryColKey(number+"_name"));
                    // 注册选择器监听事件
                    if (basedataEdit == null) {
                        continue;
                    }
                    basedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent ->
                            beforeFilterDimensionF7(businessModelId, dimensionId, dimensionMemberRanges, beforeF7SelectEvent)
                    );
                // 行维度
                } else if (column instanceof RowDimensionColumn) {
                    // Row dimensions follow the same steps as relation dimensions.
                    RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) column;
                    long businessModelId = rowDimensionColumn.getBussinessModelId();
                    long dimensionId = rowDimensionColumn.getDimensionId();
                    List<DimensionMemberRange> dimensionMemberRanges = rowDimensionColumn.getDimensionMemberRanges();
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(rowDimensionColumn.getDimensionId(), "epm_dimension");
                    String number = dynamicObject.getString("number");

                    // 维度不在业务规划维度内，不处理
                    if (!dimBusinessNumList.contains(number)) {
                        continue;
                    }

                    // 获取维度成员控件
                    BasedataEdit basedataEdit = this.getControl(this.getBusinessPlanEntryColKey(number+"_name"));
                    // 注册选择器监听事件
                    if (basedataEdit == null) {
                        continue;
                    }
                    basedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent ->
                            beforeFilterDimensionF7(businessModelId, dimensionId, dimensionMemberRanges, beforeF7SelectEvent)
                    );
                }
            }
        }
    }

    /**
     * 获取缓存中保存的维度数据
     */
    protected List<ApplyTemplateDimCfgEntity> getDimCfgList() {
        // Builds one entity per pair of use type and dimension id from the page-cache selection;
        // for example two ids under one use type and one id under another give three entities.
        List<ApplyTemplateDimCfgEntity> result = new ArrayList<>(16);
        Map<String, List<Long>> cacheSelectedPanelDimIds = this.getCacheSelectedPanelDimIds();
        Collection<List<Long>> values = cacheSelectedPanelDimIds.values();
        List<Long> allDimIds = new ArrayList<>(16);
        for (List<Long> value : values) {
            allDimIds.addAll(value);
        }
        // All ids are gathered first so the dimensions are loaded with one cache call instead of
        // one per id.
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(allDimIds.toArray(), "epm_dimension");
        for (Map.Entry<String, List<Long>> entry: cacheSelectedPanelDimIds.entrySet()) {
            String userType = entry.getKey();
            List<Long> dimIds = entry.getValue();
            for (Long dimId: dimIds) {
                ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity = new ApplyTemplateDimCfgEntity();
                applyTemplateDimCfgEntity.setDimid(dimId);
                applyTemplateDimCfgEntity.setUsetype(userType);
                // Template id and number come from the show parameter and the template cache; the
                // number lookup reloads the template for each entity built.
                applyTemplateDimCfgEntity.setApplytemplateid(this.getTemplateId());
                applyTemplateDimCfgEntity.setApplytemplatenumber(this.getTemplateNumber());
                DynamicObject dynamicObject = dimMap.get(dimId);
                // A dimension id not found in the cache still yields an entity, only without a
                // dimension number.
                if (dynamicObject != null) {
                    String number = dynamicObject.getString("number");
                    applyTemplateDimCfgEntity.setDimnum(number);
                }
                result.add(applyTemplateDimCfgEntity);
            }
        }
        return result;
    }


    /**
     * 选择器 监听对应data
     */
    private void beforeFilterDimensionF7(Long busModelId, Long dimensionId, List<DimensionMemberRange> dimensionMemberRanges, BeforeF7SelectEvent arg) {
        // Builds the list of member numbers the selector may offer, then switches the F7 to a
        // multi-select member tree limited to them.
        List<String> allMemberNumbers = new ArrayList<>(16);
        // 获取当前维度编码
        DynamicObject dimensionModel = BusinessDataServiceHelper.loadSingle(dimensionId, "epm_dimension");
        if (dimensionModel == null) {
            return;
        }
        String dimensionNumber = dimensionModel.getString("number");

        // Stored so getCurrentDimNumber can report which dimension the open selector belongs to.
        getPageCache().put("currentDimNum", dimensionNumber);
        //当前数据集ID
        Long dataSetId = getDataSetId();
        //当前业务模型
        long bussModelId = getBusModelId();

        Map<String, Long> viewIds = getViewIds();
        // View ids are keyed by dimension number; a dimension without a view in this business
        // model gives null here.
        Long viewId = viewIds.get(dimensionNumber);


        // 如果应用模板中配置的维度范围不为空的话，则获取对应的维度范围数据对应的成员。
        if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()) {

            // Each range's scope must be a numeric string, or parseInt throws; it is passed with
            // the member number to the model cache helper. Members from overlapping ranges are
            // appended again, so the list can repeat numbers.
            for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {
                String memberNumber = dimensionMemberRange.getNumber();
                int range = Integer.parseInt(dimensionMemberRange.getScope());
                List<Member> members = getIModelCacheHelper().getMember(dimensionNumber, viewId, memberNumber, range);
                if (members != null && !members.isEmpty()) {
                    for (Member member : members) {
                        allMemberNumbers.add(member.getNumber());
                    }
                }
            }
        } else {
            // 获取视图下该维度的全部成员编码
            ModelCacheContext modelCacheContext = ModelCacheContext.getOrCreate(this.getModelId());
            // Without ranges, every member of the dimension in that view is allowed, taken from
            // the model cache context of the current model id.
            List<Member> members = modelCacheContext.getMembers(viewId, dimensionNumber);
            if (members != null && !members.isEmpty()) {
                for (Member member : members) {
                    allMemberNumbers.add(member.getNumber());
                }
            }
        }

        // Multi-select tree that keeps the hierarchy and offers only the collected numbers; a new
        // list holding those numbers is passed.
        LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
        leftTreeF7Parameter.setMultiple(true);
        // Only the Account dimension is further limited to the current dataset.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            leftTreeF7Parameter.setDataSetIds(Collections.singletonList(dataSetId));
        }
        leftTreeF7Parameter.setKeepTree(true);
        leftTreeF7Parameter.setOptionalNumber(new ArrayList<>(allMemberNumbers));
        // The close callback takes the property name as its action id, so the closed-callback
        // handler can tell which field the selection is for.
        arg.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, arg.getProperty().getName()));
        // switchF7 receives the business model derived from the dataset parameter together with
        // the prepared tree parameter.
        this.switchF7(arg, bussModelId, leftTreeF7Parameter);
    }

    /**
     * 获取当前维度视图
     */
    protected  Map<String, Long> getViewIds() {
        // Maps dimension number to view id for the business model of the current dataset.
        Map<String, Long> viewIds = this.getIModelCacheHelper().getViewsByBusModel(this.getBusModelId());
        return viewIds;
    }

    /**
     * 获取业务模型id
     */
    protected Long getBusModelId() {
        // Derived from the dataset in the show parameter; with no dataset the lookup runs with id
        // 0.
        Long dataSetId = this.getDataSetId();
        return this.getIModelCacheHelper().getBusModelByDataSet(dataSetId);
    }


    /**
     * 获取数据集id
     */
    protected Long getDataSetId(){
        // A missing datasetId parameter yields 0 rather than null.
        Object datasetId = this.getView().getFormShowParameter().getCustomParam("datasetId");
        if(datasetId==null){
            return 0L;
        }
        return IDUtils.toLong(datasetId);
    }


    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Ignores controlKey and returns whichever dimension beforeFilterDimensionF7 opened last;
        // null before any selector has opened on this page.
        return this.getPageCache().get("currentDimNum");
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Apply columns are rendered first because that step writes the sorted column list into
        // the show parameter that getColumnListFromParam later parses.
        this.renderEntryEntityApplyCol(e);
        this.renderDimPanel(e);
    }


    /**
     * 渲染维度面板
     */
    private void renderDimPanel(LoadCustomControlMetasArgs e) {
        // Reads the row dimensions from the show parameter being loaded and sends three check-box
        // panels built from the same dimensions, each with its own key prefix.
        final FormShowParameter source = (FormShowParameter) e.getSource();
        // 从参数中获取携带的行维度/页面维度信息
        List<Map<String, String>> rowDims = this.getRowDimsFromParam(source);
        FlexPanelAp statisticsPanelAp = createStatisticsPanelAp(rowDims);
        FlexPanelAp businessPlanPanelAp = createBusinessPlanPanelAp(rowDims);
        FlexPanelAp dataInitDimPanelAp = createDataInitDimPanelAp(rowDims);
        this.setPanelApProperties(e, statisticsPanelAp, "flexpanel_statistics");
        this.setPanelApProperties(e, businessPlanPanelAp, "flexpanel_businessplan");
        this.setPanelApProperties(e, dataInitDimPanelAp, "flexpanel_init_dim");
    }

    private FlexPanelAp createStatisticsPanelAp(List<Map<String, String>> rowDims) {
        List<ControlAp<?>> controlAps = this.buildPanelFieldAps(rowDims, "flexpanel_statistics");
        FlexPanelAp dynamicFlexPanelAp = CustomControlHelper.createDynamicFlexPanelAp("flexpanel_statistics");
        dynamicFlexPanelAp.getItems().addAll(controlAps);
        return dynamicFlexPanelAp;
    }

    private FlexPanelAp createDataInitDimPanelAp(List<Map<String, String>> rowDims) {
        List<ControlAp<?>> controlAps = this.buildPanelFieldAps(rowDims, "flexpanel_init_dim");
        FlexPanelAp dynamicFlexPanelAp = CustomControlHelper.createDynamicFlexPanelAp("flexpanel_init_dim");
        dynamicFlexPanelAp.getItems().addAll(controlAps);
        return dynamicFlexPanelAp;
    }

    private FlexPanelAp createBusinessPlanPanelAp(List<Map<String, String>> rowDims) {
        List<ControlAp<?>> controlAps = this.buildPanelFieldAps(rowDims, "flexpanel_businessplan");
        FlexPanelAp dynamicFlexPanelAp = CustomControlHelper.createDynamicFlexPanelAp("flexpanel_businessplan");
        dynamicFlexPanelAp.getItems().addAll(controlAps);
        return dynamicFlexPanelAp;
    }

    private List<ControlAp<?>> buildPanelFieldAps(List<Map<String, String>> rowDims, String panelKey) {
        // One check box per row dimension, keyed by the panel prefix plus the map's dimensionId
        // and built with its flag; for example id 101 in the statistics panel gives key
        // flexpanel_statistics_101. Null or empty rowDims gives an empty panel.
        List<ControlAp<?>> fieldAps = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(rowDims)) {
            return fieldAps;
        }
        for (Map<String, String> rowDim: rowDims) {
            String dimensionId = rowDim.get("dimensionId");
            String flag = rowDim.get("flag");
            FieldAp dynamicFieldAp = CustomControlHelper.createDynamicFieldAp(this.getPanelDimIdPrefix(panelKey)+dimensionId, flag, null);
            CheckBoxField dynamicCheckBoxField = CustomControlHelper.createDynamicCheckBoxField(dimensionId, flag);
            dynamicCheckBoxField.setShowStyle(1);
            dynamicFieldAp.setField(dynamicCheckBoxField);
            fieldAps.add(dynamicFieldAp);
        }
        return fieldAps;
    }

    /**
     * The prefix is what onGetControl's startsWith checks match; an unknown panel key gets an
     * empty prefix, so the field key is just the dimension id.
     */
    protected String getPanelDimIdPrefix(String panelKey) {
        if (StringUtils.equals(panelKey, "flexpanel_statistics")) {
            return "flexpanel_statistics_";
        } else if (StringUtils.equals(panelKey, "flexpanel_businessplan")) {
            return "flexpanel_businessplan_";
        } else if (StringUtils.equals(panelKey, "flexpanel_init_dim")) {
            return "flexpanel_init_dim_";
        }
        return "";
    }

    private void renderEntryEntityApplyCol(LoadCustomControlMetasArgs e) {
        // Builds the apply entry from the h columns and sends only its column layout to the
        // client.
        List<BaseColumn> renderColumns = this.getRenderColumns(e);
        EntryAp entryAp = createEntryAp(renderColumns);
        this.setEntryApProperties(e, entryAp);
    }

    private void setEntryApProperties(LoadCustomControlMetasArgs e, EntryAp entryAp) {
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity_apply");
        // Only the columns node of the generated control is sent, under the entry's id.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    private void setPanelApProperties(LoadCustomControlMetasArgs e, FlexPanelAp flexPanelAp, String panelKey) {
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", panelKey);
        // Only the panel's items node is sent, under the panel key.
        mapHead.put("items", flexPanelAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * 获取渲染列
     */
    private List<BaseColumn> getRenderColumns(LoadCustomControlMetasArgs e) {
        ColumnList columnList = this.getApplyTemplateColumnList(e);
        // A template with no column configuration yields an empty list, so the entry gets only
        // preset columns and nothing is written to the parameter.
        if (columnList == null) {
            return new ArrayList<>(0);
        }
        // Sorted in place before serializing, so the stored JSON is already in display order.
        columnListSort(columnList);
        final FormShowParameter source = (FormShowParameter) e.getSource();
        // 设置参数;
        this.setColumnListToParam(source, columnList);
        return this.getBaseColumns(columnList);
    }

    protected List<BaseColumn> getBaseColumns(ColumnList columnList) {
        // Keeps only columns whose category is exactly h, in list order; a null list gives an
        // empty list.
        if (columnList == null) {
            return new ArrayList<>(16);
        }
        Collection<BaseColumn> columns = columnList.getColumns();
        return columns.stream()
                .filter(ee->{
                    // 只保留分类为 h 的列
                    return "h".equals(ee.getCategory());
                })
                .collect(Collectors.toList());
    }

    private ColumnList getApplyTemplateColumnList(LoadCustomControlMetasArgs e) {
        final FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // templateId comes from the show parameter being loaded rather than from the view.
        Object templateId = formShowParameter.getCustomParam("templateId");
        // 根据模板id获取列配置;
        return ApplyTemplateUtils.getEntrycfgByApplyTemplateID(IDUtils.toLong(templateId));
    }

    /**
     * 创建分录 ap 对象;
     */
    private EntryAp createEntryAp(List<BaseColumn> columns) {
        List<ControlAp<?>> entryFieldAps = this.buildEntryFields(columns);
        EntryAp entryAp = CustomControlHelper.createDynamicEntryAp("entryentity_apply");
        entryAp.getItems().addAll(entryFieldAps);
        return entryAp;
    }

    private List<ControlAp<?>> buildEntryFields(List<BaseColumn> columns) {
        final List<ControlAp<?>> entryFieldAps = new ArrayList<>(16);
        // 添加预置字段
        final ColCfgPresetFieldsEnum[] values = ColCfgPresetFieldsEnum.values();
        for (ColCfgPresetFieldsEnum value: values) {
            final EntryFieldAp entryFieldAp = CustomControlHelper.createEntryFieldAp(value.getKey(), value.getName(), FieldTypeEnum.TextField);
            entryFieldAps.add(entryFieldAp);
        }

        final Map<String, EntryFieldGroupAp> entryGroups = new HashMap<>(16);

        for (BaseColumn column: columns) {
            final String key = column.getKey();
            final EntryFieldAp entryFieldAp = CustomControlHelper.createEntryFieldAp(key, column.getTitle(), FieldTypeEnum.Boolean);
            // 双表头
            if (!StringUtils.isNotEmpty(column.getGrouptitle())) {
                entryFieldAps.add(entryFieldAp);
                continue;
            }
            EntryFieldGroupAp entryFieldGroupAp = new EntryFieldGroupAp();
            entryFieldGroupAp.setName(new LocaleString(column.getGrouptitle()));
            entryFieldGroupAp.setKey(key + "groupap");
            // A later column with a title already seen joins the first group, and the group object
            // just created for it is discarded.
            if (entryGroups.containsKey(column.getGrouptitle())) {
                entryFieldGroupAp = entryGroups.get(column.getGrouptitle());
                entryFieldGroupAp.getItems().add(entryFieldAp);
            } else {
                entryFieldGroupAp.getItems().add(entryFieldAp);
                entryGroups.put(column.getGrouptitle(), entryFieldGroupAp);
                entryFieldAps.add(entryFieldGroupAp);
            }
        }
        return entryFieldAps;
    }



    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);

        // The original type is cloned so the dynamic properties are added to a copy rather than
        // the type passed in.
        MainEntityType oldMainType = e.getOriginalEntityType();

        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType)oldMainType.clone();

        } catch (CloneNotSupportedException exp) {
            // A clone failure is rethrown as KDException carrying the original message.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample",
                    exp.getMessage()), new Object[0]);
        }
        // 注册动态属性
        registerDynamicProps(newMainType);
        // The platform uses the returned copy as the form's entity type.
        e.setNewEntityType(newMainType);
    }

    /**
     * Each registration rebuilds the control metadata from the show parameter and page cache, so
     * the properties get the same keys as the controls built in the other events.
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        // 注册分录申请模板动态属性;
        this.registerEntryEntityApplyDynamicProps(newMainType);
        // 注册标准面板动态属性;
        this.registerStatisticsPanelDynamicProps(newMainType);
        // 注册业务规划面板动态属性;
        this.registerBussPlanPanelDynamicProps(newMainType);
        // 注册业务规划分录动态属性;
        this.registerBussPlanEntryProps(newMainType);
        // 注册数据初始化面板动态属性
        this.registerDataInitPanelDynamicProps(newMainType);
    }


    /**
     * 注册业务规划分录的动态属性
     * @param newMainType 实体对象
     */
    private void registerBussPlanEntryProps(MainEntityType newMainType) {
        // Uses the same builder as onGetControl and dynamicCreateEntryField, so the property keys
        // match the editors.
        final EntryAp entryAp = this.createBusinessPlanEntryAp();
        final List<ControlAp<?>> items = entryAp.getItems();

        // The business-plan entry must already exist in the entity type; its properties are added
        // to that entry.
        final EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity_businessplan");

        for (ControlAp<?> item: items) {
            // Items that are not FieldAp are skipped.
            if (!(item instanceof FieldAp)) {
                continue;
            }
            final FieldAp fieldAp = (FieldAp) item;
            Field<?> field = fieldAp.getField();
            if (field instanceof CheckBoxField) {
                final BooleanProp dynamicBooleanProp = (BooleanProp) CustomControlHelper.createDynamicFieldProp(fieldAp.getKey(), fieldAp.getName().toString(), FieldTypeEnum.Boolean);
                entryType.addProperty(dynamicBooleanProp);
            } else if (field instanceof BasedataField) {
                final BasedataField basedataField = (BasedataField) fieldAp.getField();
                // Basedata fields get both the object property and its id property so the
                // referenced id can be stored.
                BasedataProp basedataProp = CustomControlHelper.createDynamicBaseDataProp(fieldAp.getKey(), basedataField.getBaseEntityId());
                entryType.addProperty(basedataProp);
                entryType.addProperty((LongProp) basedataProp.getRefIdProp());
            } else if (field instanceof MulBasedataField) {
                final MulBasedataField basedataField = (MulBasedataField) fieldAp.getField();
                // Multi-basedata fields are added through the helper, which takes the entry
                // container from the view and the main type.
                CustomControlHelper.addMultiBaseDataF7ToMainEntity((Container) getControl("entryentity_businessplan"), newMainType, fieldAp.getKey(),
                        basedataField.getBaseEntityId());
            } else if (field instanceof TextField) {
                final FieldProp dynamicFieldProp = CustomControlHelper.createDynamicFieldProp(fieldAp.getKey(), fieldAp.getName().toString(), FieldTypeEnum.TextField);
                entryType.addProperty(dynamicFieldProp);
            } else if (field instanceof ComboField) {
                // Single and multi combo fields both become the same combo property type.
                final ComboProp dynamicComboFieldProp = CustomControlHelper.createDynamicComboFieldProp(fieldAp.getKey(), fieldAp.getName().toString());
                entryType.addProperty(dynamicComboFieldProp);
            } else if (field instanceof MulComboField) {
                final ComboProp dynamicComboFieldProp = CustomControlHelper.createDynamicComboFieldProp(fieldAp.getKey(), fieldAp.getName().toString());
                entryType.addProperty(dynamicComboFieldProp);
            }
        }
    }

    private void registerEntryEntityApplyDynamicProps(MainEntityType newMainType) {
        List<ControlAp<?>> entryApItems = this.getEntryApItems();
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity_apply");
        // Property indexes of the entry are built before the new properties are added.
        entryType.createPropIndexs();
        for (ControlAp<?> controlAp: entryApItems) {
            if (controlAp instanceof EntryFieldAp) {
                EntryFieldAp entryFieldAp = (EntryFieldAp) controlAp;
                this.registerEntryFieldAp(entryType, entryFieldAp);
            } else if (controlAp instanceof EntryFieldGroupAp) {
                final EntryFieldGroupAp entryFieldGroupAp = (EntryFieldGroupAp) controlAp;
                final List<ControlAp<?>> items = entryFieldGroupAp.getItems();
                for (ControlAp<?> item: items) {
                    if (item instanceof EntryFieldAp) {
                        EntryFieldAp entryFieldAp = (EntryFieldAp) item;
                        this.registerEntryFieldAp(entryType, entryFieldAp);
                    }
                }
            }
        }
    }

    private void registerStatisticsPanelDynamicProps(MainEntityType newMainType) {
        // 注册动态属性
        final FlexPanelAp statisticsPanelAp = this.getStatisticsFlexPanelAp();
        // Panel check boxes are head fields, so they go on the main type itself rather than on an
        // entry; fields other than check boxes are ignored.
        final List<ControlAp<?>> items = statisticsPanelAp.getItems();
        for (ControlAp<?> item: items) {
            if (item instanceof FieldAp) {
                final FieldAp fieldAp = (FieldAp) item;
                Field<?> field = fieldAp.getField();
                if (field instanceof CheckBoxField) {
                    final BooleanProp dynamicBooleanProp = (BooleanProp) CustomControlHelper.createDynamicFieldProp(fieldAp.getKey(), fieldAp.getName().toString(), FieldTypeEnum.Boolean);
                    newMainType.addProperty(dynamicBooleanProp);
                }
            }
        }
    }

    private void registerDataInitPanelDynamicProps(MainEntityType newMainType) {
        // 注册动态属性
        final FlexPanelAp statisticsPanelAp = this.getDataInitFlexPanelAp();
        // The data-init panel's check boxes are registered the same way as the statistics panel's.
        final List<ControlAp<?>> items = statisticsPanelAp.getItems();
        for (ControlAp<?> item: items) {
            if (item instanceof FieldAp) {
                final FieldAp fieldAp = (FieldAp) item;
                Field<?> field = fieldAp.getField();
                if (field instanceof CheckBoxField) {
                    final BooleanProp dynamicBooleanProp = (BooleanProp) CustomControlHelper.createDynamicFieldProp(fieldAp.getKey(), fieldAp.getName().toString(), FieldTypeEnum.Boolean);
                    newMainType.addProperty(dynamicBooleanProp);
                }
            }
        }
    }

    private void registerBussPlanPanelDynamicProps(MainEntityType newMainType) {
        // The business-plan panel's check boxes are registered the same way as the statistics
        // panel's.
        final FlexPanelAp businessPlanPanelAp = this.getBusPlanFlexPanelAp();
        final List<ControlAp<?>> items = businessPlanPanelAp.getItems();
        for (ControlAp<?> item: items) {
            if (item instanceof FieldAp) {
                final FieldAp fieldAp = (FieldAp) item;
                Field<?> field = fieldAp.getField();
                if (field instanceof CheckBoxField) {
                    final BooleanProp dynamicBooleanProp = (BooleanProp) CustomControlHelper.createDynamicFieldProp(fieldAp.getKey(), fieldAp.getName().toString(), FieldTypeEnum.Boolean);
                    newMainType.addProperty(dynamicBooleanProp);
                }
            }
        }
    }

    private void registerEntryFieldAp(EntryType entryType, EntryFieldAp entryFieldAp) {
        // Text columns become text properties and check-box columns boolean properties; other
        // field types are not registered here.
        Field<?> field = entryFieldAp.getField();
        if (field instanceof TextField) {
            final TextProp dynamicTextProp = (TextProp) CustomControlHelper.createDynamicFieldProp(entryFieldAp.getKey(), entryFieldAp.getName().toString(), FieldTypeEnum.TextField);
            entryType.addProperty(dynamicTextProp);
        } else if (field instanceof CheckBoxField) {
            final BooleanProp dynamicBooleanProp = (BooleanProp) CustomControlHelper.createDynamicFieldProp(entryFieldAp.getKey(), entryFieldAp.getName().toString(), FieldTypeEnum.Boolean);
            entryType.addProperty(dynamicBooleanProp);
        }
    }

    /**
     * 根据参数中的列配置获取分录字段
     */
    private List<ControlAp<?>> getEntryApItems() {
        // Returns the top-level items, so grouped columns are still wrapped in their group.
        ColumnList columnListFromParam = getColumnListFromParam();
        List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
        EntryAp entryAp = createEntryAp(baseColumns);
        return entryAp.getItems();
    }

    private EntryAp getEntryAp() {
        // Rebuilds the same apply-entry layout that was sent to the client, from the parameter's
        // column list.
        ColumnList columnListFromParam = getColumnListFromParam();
        List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
        return this.createEntryAp(baseColumns);
    }

    private FlexPanelAp getBusPlanFlexPanelAp() {
        // Passing null makes getRowDimsFromParam read the view's own show parameter.
        List<Map<String, String>> rowDimsFromParam = this.getRowDimsFromParam(null);
        return createBusinessPlanPanelAp(rowDimsFromParam);
    }

    private FlexPanelAp getStatisticsFlexPanelAp() {
        List<Map<String, String>> rowDimsFromParam = this.getRowDimsFromParam(null);
        return createStatisticsPanelAp(rowDimsFromParam);
    }

    private FlexPanelAp getDataInitFlexPanelAp() {
        List<Map<String, String>> rowDimsFromParam = this.getRowDimsFromParam(null);
        return createDataInitDimPanelAp(rowDimsFromParam);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Binds runtime editors for the apply entry and for the business-plan and statistics
        // panels before data is bound.
        super.beforeBindData(e);
        // 视图注册
        this.setEntryApplyView();

        // 业务规划
        this.setFlexPanelView("flexpanel_businessplan");
        // 标准维度
        this.setFlexPanelView("flexpanel_statistics");
    }

    /**
     * 设置分录申请视图
     */
    private void setEntryApplyView() {
        // Only the view is set on the runtime controls; the grid's own field list is not changed
        // here.
        final EntryAp dynamicEntryAp = this.getEntryAp();
        final List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        setViewToCustomControl(fieldEdits, "entryentity_apply");
    }

    /**
     * 设置面板视图
     * @param panelKey 面板key
     */
    private void setFlexPanelView(String panelKey) {
        // The statistics layout is the default; the business-plan and data-init keys pick their
        // own builder, and any other key keeps the statistics layout.
        FlexPanelAp flexPanelAp = this.getStatisticsFlexPanelAp();
        if (StringUtils.equals(panelKey, "flexpanel_businessplan")) {
            flexPanelAp = this.getBusPlanFlexPanelAp();
        } else if (StringUtils.equals(panelKey, "flexpanel_init_dim")) {
            flexPanelAp = this.getDataInitFlexPanelAp();
        }
        // Runtime controls are bound to this view, appended to the existing panel container and
        // indexed so the view can find them by key.
        final List<Control> items = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
        for (Control item: items) {
            item.setView(this.getView());
        }
        Container panel1 = (Container) this.getView()
                .getControl(panelKey);
        panel1.getItems().addAll(items);
        this.getView().createControlIndex(items);
    }

    /**
     * 为分录字段编辑器设置视图
     */
    private void setViewToCustomControl(List<Control> items, String entityName) {
        // Walks containers such as field groups recursively so nested editors also get the view.
        for (Control fieldEdit: items) {
            if (fieldEdit instanceof Container) {
                final Container entryFieldGroupAp = (Container) fieldEdit;
                final List<Control> controls = entryFieldGroupAp.getItems();
                setViewToCustomControl(controls, entityName);
                continue;
            }
            final EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entityName);
            fieldEdit.setView(this.getView());
        }
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Dispatches by key: each branch rebuilds the relevant layout and creates an editor only
        // when a field with exactly this key exists, otherwise the event is left as it is.
        String controlKey = e.getKey();
        // Apply-entry editors are matched by the h_ prefix or a preset field key.
        if (controlKey.startsWith("h_") || ColCfgPresetFieldsEnum.isPresetField(controlKey)) {

            EntryAp entryAp = this.getEntryAp();
            List<ControlAp<?>> items = entryAp.getItems();
            this.setEntryApplyControls(items, controlKey, e);

        } else if (controlKey.startsWith("flexpanel_businessplan_")) {
            FlexPanelAp businessPlanPanelAp = this.getBusPlanFlexPanelAp();
            List<ControlAp<?>> itemsBusPlan = businessPlanPanelAp.getItems();
            this.setPanelControls(itemsBusPlan, controlKey, e);
        }  else if (controlKey.startsWith("flexpanel_statistics_")) {
            FlexPanelAp statisticsFlexPanelAp = this.getStatisticsFlexPanelAp();
            List<ControlAp<?>> itemsStatistics = statisticsFlexPanelAp.getItems();
            this.setPanelControls(itemsStatistics, controlKey, e);
        }  else if (controlKey.startsWith("flexpanel_init_dim_")) {
            FlexPanelAp dataInitFlexPanelAp = this.getDataInitFlexPanelAp();
            List<ControlAp<?>> itemsStatistics = dataInitFlexPanelAp.getItems();
            this.setPanelControls(itemsStatistics, controlKey, e);
        }  else if (controlKey.startsWith("entryentity_businessplan_")) {
            // The bare entry key lacks the trailing underscore, so it does not reach this branch
            // and falls to the next one.
            EntryAp entryAp = this.createBusinessPlanEntryAp();
            List<ControlAp<?>> items = entryAp.getItems();
            this.setBusinessEntryApControls(items, controlKey, e);
        } else if (controlKey.equals("entryentity_businessplan")) {
            // 分录由于涉及到F7字段的切换，在分录字段设置时，如果分录的内容收到清空后，需要初始化新的
            Control entryControl = e.getControl();
            // An empty field list is refilled from a freshly built layout with this view attached;
            // a grid that already has fields is left alone.
            if (entryControl != null) {
                EntryGrid entryGrid = (EntryGrid) entryControl;
                if (entryGrid.getItems().isEmpty()) {
                    // 初始化一个
                    EntryAp entryAp = this.createBusinessPlanEntryAp();
                    List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                    this.addThisViewToEntryGrid(entryGrid, fieldEdits);
                }
            }
        } else if ("entryentity_apply".equals(controlKey)) {
            // 分录由于涉及到F7字段的切换，在分录字段设置时，如果分录的内容收到清空后，需要初始化新的
            Control entryControl = e.getControl();
            if (entryControl != null) {
                // The apply grid is refilled the same way, from getEntryAp.
                EntryGrid entryGrid = (EntryGrid) entryControl;
                if (entryGrid.getItems().isEmpty()) {
                    // 初始化一个
                    EntryAp entryAp = this.getEntryAp();
                    List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                    this.addThisViewToEntryGrid(entryGrid, fieldEdits);
                }
            }
        }
    }

    private void setBusinessEntryApControls(List<ControlAp<?>> items, String controlKey, OnGetControlArgs e) {
        // Chooses the editor class by field type; each editor is bound to the model, the view and
        // the business-plan entry under the same key as its field, and combo editors also get the
        // entry control key.
        for (ControlAp<?> item: items) {
            if (!(item instanceof FieldAp)) {
                continue;
            }
            final FieldAp fieldAp = (FieldAp) item;
            final String key = fieldAp.getKey();
            final Field<?> field = fieldAp.getField();
            if (StringUtils.equals(controlKey, key)) {
                if (field instanceof BasedataField) {
                    final BasedataEdit bsEdit = new BasedataEdit();
                    bsEdit.setKey(controlKey);
                    bsEdit.setModel(this.getModel());
                    bsEdit.setView(this.getView());
                    bsEdit.setFieldKey(controlKey);
                    bsEdit.setEntryKey("entryentity_businessplan");
                    e.setControl(bsEdit);
                } else if (field instanceof MulBasedataField) {
                    final MulBasedataEdit bsEdit = new MulBasedataEdit();
                    bsEdit.setKey(controlKey);
                    bsEdit.setModel(this.getModel());
                    bsEdit.setView(this.getView());
                    bsEdit.setFieldKey(controlKey);
                    bsEdit.setEntryKey("entryentity_businessplan");
                    e.setControl(bsEdit);
                } else if (field instanceof TextField) {
                    final TextEdit textEdit = new TextEdit();
                    textEdit.setKey(controlKey);
                    textEdit.setView(this.getView());
                    textEdit.setModel(this.getModel());
                    textEdit.setFieldKey(controlKey);
                    textEdit.setEntryKey("entryentity_businessplan");
                    e.setControl(textEdit);
                } else if (field instanceof CheckBoxField) {
                    final FieldEdit fieldEdit = new FieldEdit();
                    fieldEdit.setKey(controlKey);
                    fieldEdit.setModel(this.getModel());
                    fieldEdit.setView(this.getView());
                    fieldEdit.setFieldKey(controlKey);
                    fieldEdit.setEntryKey("entryentity_businessplan");
                    e.setControl(fieldEdit);
                } else if (field instanceof ComboField) {
                    final ComboEdit comboEdit = new ComboEdit();
                    comboEdit.setKey(controlKey);
                    comboEdit.setModel(this.getModel());
                    comboEdit.setView(this.getView());
                    comboEdit.setFieldKey(controlKey);
                    comboEdit.setEntryKey("entryentity_businessplan");
                    comboEdit.setEntryControlKey("entryentity_businessplan");
                    e.setControl(comboEdit);
                } else if (field instanceof MulComboField) {
                    final MulComboEdit comboEdit = new MulComboEdit();
                    comboEdit.setKey(controlKey);
                    comboEdit.setModel(this.getModel());
                    comboEdit.setView(this.getView());
                    comboEdit.setFieldKey(controlKey);
                    comboEdit.setEntryKey("entryentity_businessplan");
                    comboEdit.setEntryControlKey("entryentity_businessplan");
                    e.setControl(comboEdit);
                }
            }
        }
    }

    private void setEntryApplyControls(List<ControlAp<?>> items, String controlKey, OnGetControlArgs e) {
        // Searches into field groups recursively; check-box columns get a FieldEdit and text
        // columns a TextEdit, both tied to entryentity_apply.
        for (ControlAp<?> item: items) {
            if (item instanceof EntryFieldAp) {
                EntryFieldAp entryFieldAp = (EntryFieldAp) item;
                String key = entryFieldAp.getKey();
                if (StringUtils.equals(controlKey, key)) {
                    Field<?> field = entryFieldAp.getField();
                    if (field instanceof CheckBoxField) {
                        FieldEdit fieldEdit = new FieldEdit();
                        fieldEdit.setKey(controlKey);
                        fieldEdit.setModel(this.getModel());
                        fieldEdit.setView(this.getView());
                        fieldEdit.setFieldKey(controlKey);
                        fieldEdit.setEntryKey("entryentity_apply");
                        e.setControl(fieldEdit);
                    } else if (field instanceof TextField) {
                        final TextEdit textEdit = new TextEdit();
                        textEdit.setKey(controlKey);
                        textEdit.setModel(this.getModel());
                        textEdit.setView(this.getView());
                        textEdit.setFieldKey(controlKey);
                        textEdit.setEntryKey("entryentity_apply");
                        e.setControl(textEdit);
                    }
                }

            } else if (item instanceof EntryFieldGroupAp) {
                EntryFieldGroupAp entryFieldGroupAp = (EntryFieldGroupAp) item;
                List<ControlAp<?>> entryFieldGroupApItems = entryFieldGroupAp.getItems();
                this.setEntryApplyControls(entryFieldGroupApItems, controlKey, e);
            }
        }
    }

    private void setPanelControls(List<ControlAp<?>> items, String controlKey, OnGetControlArgs e) {
        // Panel fields are head-level check boxes, so the editor gets no entry key.
        for (ControlAp<?> item: items) {
            if (!(item instanceof FieldAp)) {
                continue;
            }
            final FieldAp fieldAp = (FieldAp) item;
            final String key = fieldAp.getKey();
            final Field<?> field = fieldAp.getField();
            if (StringUtils.equals(controlKey, key) && field instanceof CheckBoxField) {
                final FieldEdit fieldEdit = new FieldEdit();
                fieldEdit.setKey(controlKey);
                fieldEdit.setModel(this.getModel());
                fieldEdit.setView(this.getView());
                fieldEdit.setFieldKey(controlKey);
                e.setControl(fieldEdit);
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化新的;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_apply");
        // Clearing before inserting makes the preset rows start at index 0, which
        // setColEntryPresetRecords relies on.
        entryEntity.clear();
        this.setColEntryPresetRecords();
    }

    /**
     * 设置预置行数据
     */
    private void setColEntryPresetRecords() {
        // Creates one row per ColCfgPropEnum value; row i gets that value's description in the
        // field named by its key.
        final ColCfgPropEnum[] values = ColCfgPropEnum.values();
        final int[] rows = this.getModel().batchCreateNewEntryRow("entryentity_apply", values.length);
        for (int i = 0; i < rows.length; i++) {
            // The loop index i is used as the row index instead of rows[i]; the two agree because
            // the entry was emptied first.
            this.getModel().setValue(values[i].getKey(), values[i].getDesc(), i);
        }
    }

    /**
     * 该方法用于动态的创建头上的分录字段，这里的分录字段是根据维度配置来的。
     */
    protected void dynamicCreateEntryField() {
        // Existing rows are removed before the column set changes.
        this.getModel().deleteEntryData("entryentity_businessplan");
        // 重新注册动态属性
        registerBussPlanEntryProps(this.getModel().getDataEntityType());
        // Properties are re-registered on the live entity type, then the same layout is sent to
        // the client as new grid columns.
        EntryAp entryAp = this.createBusinessPlanEntryAp();
        this.sendCreateGridColumns(entryAp);
        // The server-side grid's field list is replaced with runtime controls from that layout, so
        // the editors match the client columns.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity_businessplan");
        entryGrid.getItems().clear();
        List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
        this.addThisViewToEntryGrid(entryGrid, fieldEdits);
        // Refreshing the entry pushes the emptied data to the client.
        this.getView().updateView("entryentity_businessplan");
    }

    private void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> fieldEdits) {
        // Operation columns get the view but their children are not visited; other containers have
        // their children handled recursively before the container gets the view.
        for (Control fieldEdit: fieldEdits) {
            if (fieldEdit instanceof Container) {
                // 操作列
                if (fieldEdit instanceof OperationColumn) {
                    fieldEdit.setView(this.getView());
                } else {
                    List<Control> items = ((Container) fieldEdit).getItems();
                    this.addThisViewToEntryEditField(items);
                    fieldEdit.setView(this.getView());
                }
            } else if (fieldEdit != null) {
                fieldEdit.setView(this.getView());
            }
            entryGrid.getItems().add(fieldEdit);
        }
    }


    private void addThisViewToEntryEditField(List<Control> items) {
        // Recursive helper for nested containers; operation columns get the view without being
        // descended into.
        for (Control fieldEdit: items) {
            if (fieldEdit instanceof Container) {
                // 操作列
                if (!(fieldEdit instanceof OperationColumn)) {
                    List<Control> childItems = ((Container) fieldEdit).getItems();
                    this.addThisViewToEntryEditField(childItems);
                }
                fieldEdit.setView(this.getView());
            } else if (fieldEdit != null){
                fieldEdit.setView(this.getView());
            }
        }
    }

    /**
     * 业务规划分录添加操作
     */
    protected EntryAp createBusinessPlanEntryAp() {
        // Column order is: main-budget-info combo, business-plan sheet combo, one multi-basedata
        // column per selected dimension with a matching h column, then the remaining preset
        // fields.
        EntryAp entryAp = CustomControlHelper.createDynamicEntryAp("entryentity_businessplan");
        // 根据左侧选择的维度进行分录的显示
        Map<String, List<Long>> dimIdsMap = this.getCacheSelectedPanelDimIds();
        // 业务规划左侧维度
        List<Long> dimIds = dimIdsMap.get(DimUseTypeEnum.BUSINESS_PLAN.getValue());
        // 业务规划维度为空时，只添加预置字段
        if (CollectionUtils.isEmpty(dimIds)) {
            // With no business-plan dimensions selected, only the two combos and the other preset
            // fields are built.
            entryAp.getItems().clear();

            BussPlanEntryPresetFieldsEnum mainBudgetInfoEnum = BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO;
            List<ComboItem> mainBudgetInfoItems = this.getMainbudgetinfoList();
            // Combo options come from the column configuration: the referenced main-budget columns
            // and the business tables.
            EntryFieldAp mainBudgetInfoFieldAp = CustomControlHelper.createEntryMainBudgetInfoOrBusinessPlanSheetFieldAp(this.getBusinessPlanEntryColKey(mainBudgetInfoEnum.getKey()), mainBudgetInfoEnum.getName(), mainBudgetInfoEnum.getFieldTypeEnum(),
                    mainBudgetInfoItems);

            BussPlanEntryPresetFieldsEnum businessPlanSheetEnum = BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET;
            List<ComboItem> businessPlanSheetItems = this.getbusinessPlanSheetList();
            EntryFieldAp businessPlanSheetFieldAp = CustomControlHelper.createEntryMainBudgetInfoOrBusinessPlanSheetFieldAp(this.getBusinessPlanEntryColKey(businessPlanSheetEnum.getKey()), businessPlanSheetEnum.getName(), businessPlanSheetEnum.getFieldTypeEnum(),
                    businessPlanSheetItems);

            entryAp.getItems().add(mainBudgetInfoFieldAp);
            entryAp.getItems().add(businessPlanSheetFieldAp);

            BussPlanEntryPresetFieldsEnum[] values = BussPlanEntryPresetFieldsEnum.values();
            for (BussPlanEntryPresetFieldsEnum value: values) {
                if (value == BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO || value == BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET) {
                    continue;
                }
                EntryFieldAp entryFieldAp = CustomControlHelper.createEntryFieldAp(this.getBusinessPlanEntryColKey(value.getKey()), value.getName(), value.getFieldTypeEnum());
                Field<?> field = entryFieldAp.getField();
                // Check boxes use show style 0 and default to the enabled status value.
                if (field instanceof CheckBoxField) {
                    CheckBoxField checkBoxField = (CheckBoxField) field;
                    checkBoxField.setShowStyle(0);
                    checkBoxField.setDefValue(StatusEnum.ENABLE.getValue());
                } else if (field instanceof BasedataField) {
                    // 操作人
                    entryFieldAp.setLock("new,view");
                    // Basedata presets are bound to bos_user and locked in the new and view
                    // states.
                    BasedataField baseDataField = (BasedataField) entryFieldAp.getField();
                    baseDataField.setBaseEntityId("bos_user");
                }
                entryAp.getItems().add(entryFieldAp);
            }
            return entryAp;
        }

        // All selected dimensions are loaded with one cache call.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(dimIds.toArray(), "epm_dimension");

        BussPlanEntryPresetFieldsEnum mainBudgetInfoEnum = BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO;
        List<ComboItem> mainBudgetInfoItems = this.getMainbudgetinfoList();
        EntryFieldAp mainBudgetInfoFieldAp = CustomControlHelper.createEntryMainBudgetInfoOrBusinessPlanSheetFieldAp(this.getBusinessPlanEntryColKey(mainBudgetInfoEnum.getKey()), mainBudgetInfoEnum.getName(), mainBudgetInfoEnum.getFieldTypeEnum(),
                mainBudgetInfoItems);

        BussPlanEntryPresetFieldsEnum businessPlanSheetEnum = BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET;
        List<ComboItem> businessPlanSheetItems = this.getbusinessPlanSheetList();
        EntryFieldAp businessPlanSheetFieldAp = CustomControlHelper.createEntryMainBudgetInfoOrBusinessPlanSheetFieldAp(this.getBusinessPlanEntryColKey(businessPlanSheetEnum.getKey()), businessPlanSheetEnum.getName(), businessPlanSheetEnum.getFieldTypeEnum(),
                businessPlanSheetItems);

        entryAp.getItems().add(mainBudgetInfoFieldAp);
        entryAp.getItems().add(businessPlanSheetFieldAp);

        for (Long dimId: dimIds) {
            DynamicObject dimObj = dynamicObjectMap.get(dimId);
            String name = dimObj.getString("name");
            String number = dimObj.getString("number");
            // Dimensions without a dimension, relation-dimension or row-dimension h column are
            // skipped, so they get no entry column.
            BaseColumn dimensionColumn = this.getHasDimensionColumn(dimId);
            if (dimensionColumn == null) {
                continue;
            }
            // 获取维度实体类型名称后缀
            String nameFieldName = ResManager.loadResFormat("%1名称", "", "epm-eb-formplugin", new Object[] { name } );
            ResManager.loadResFormat("%1编码", "", "epm-eb-formplugin", new Object[] { name } );
            ResManager.loadResFormat("%1范围", "", "epm-eb-formplugin", new Object[] { name } );

            // The key is the prefix plus the dimension number and "_name" with the number's
            // original case, as addBaseDataListener looks it up.
            EntryFieldAp entryFieldApCode = CustomControlHelper.createEntryFieldAp(this.getBusinessPlanEntryColKey(number+"_name"), nameFieldName, FieldTypeEnum.MulBaseDataField);
            MulBasedataField baseDataField = (MulBasedataField) entryFieldApCode.getField();
            // The selectable entity comes from the matching column.
            baseDataField.setBaseEntityId(dimensionColumn.getBaseEntityId());
            entryAp.getItems().add(entryFieldApCode);
        }

        if (CollectionUtils.isNotEmpty(dimIds)) {
            // Remaining presets follow the dimension columns and are set up as in the
            // empty-selection branch.
            BussPlanEntryPresetFieldsEnum[] values = BussPlanEntryPresetFieldsEnum.values();
            for (BussPlanEntryPresetFieldsEnum value: values) {
                if (value == BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO || value == BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET) {
                    continue;
                }
                EntryFieldAp entryFieldAp = CustomControlHelper.createEntryFieldAp(this.getBusinessPlanEntryColKey(value.getKey()), value.getName(), value.getFieldTypeEnum());
                Field<?> field = entryFieldAp.getField();
                if (field instanceof CheckBoxField) {
                    CheckBoxField checkBoxField = (CheckBoxField) field;
                    checkBoxField.setShowStyle(0);
                    checkBoxField.setDefValue(StatusEnum.ENABLE.getValue());
                } else if (field instanceof BasedataField) {
                   // 操作人
                    entryFieldAp.setLock("new,view");
                    BasedataField baseDataField = (BasedataField) entryFieldAp.getField();
                    baseDataField.setBaseEntityId("bos_user");
                }
                entryAp.getItems().add(entryFieldAp);
            }
        }
        return entryAp;
    }

    /**
     * 获取被主预算信息引用的列
     */
    protected List<BaseColumn> getReferencedColumnsInMain() {
        // Needs the column list in the show parameter. Collects the non-null hcolumnkey of
        // measure, number, relation-value, calculated and dimension-data columns, then returns
        // each column whose key is among them, in list order.
        ColumnList columnList = this.getColumnListFromParam();
        Collection<BaseColumn> columns = columnList.getColumns();
        Set<String> hcolumnkeySet = columns.stream().filter(column ->
                (column instanceof MeasureColumn)
                        || (column instanceof NumberColumn)
                        || (column instanceof RelationValueColumn)
                        || (column instanceof CalculateColumn)
                        || (column instanceof DimensionDataColumn)).map(column -> {
                if (column instanceof MeasureColumn){
                    return ((MeasureColumn) column).getHcolumnkey();
                }else if (column instanceof RelationValueColumn){
                    return ((RelationValueColumn)column).getHcolumnkey();
                }else if (column instanceof CalculateColumn){
                    return ((CalculateColumn)column).getHcolumnkey();
                }else if (column instanceof DimensionDataColumn){
                    return ((DimensionDataColumn)column).getHcolumnkey();
                }
                // Number columns are the remaining type the filter lets through.
                return ((NumberColumn) column).getHcolumnkey();
            }
        ).filter(hcolumnkey ->
                hcolumnkey != null
        ).collect(Collectors.toSet());

        // Searches all columns, not only the h category.
        List<BaseColumn> collectList = columns.stream().filter(e -> hcolumnkeySet.contains(e.getKey())).collect(Collectors.toList());
        return collectList;
    }



    /**
     * 获取主预算
     */
    private List<ComboItem> getMainbudgetinfoList() {
        List<BaseColumn> collectList = getReferencedColumnsInMain();
        /**
         * key：列的key
         * value:要展示的列名称
         */
        Map<String, String> hcolumnkeyMap = collectList.stream().collect(Collectors.toMap(BaseColumn::getKey, e->{
            // Double-title columns are captioned group title, dash, title, e.g. group Q1 and title
            // Amount give Q1-Amount; duplicate column keys make toMap throw IllegalStateException.
            return e.isIsdoubletitle() ? e.getGrouptitle() + "-" + e.getTitle() : e.getTitle();
        }));


        List<ComboItem> mainBudgetInfoItems = new ArrayList<>(hcolumnkeyMap.size());
        // Item order follows the map's iteration order, not the column sort.
        for (Map.Entry<String, String> entry : hcolumnkeyMap.entrySet()) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(entry.getValue()));
            comboItem.setValue(entry.getKey());
            mainBudgetInfoItems.add(comboItem);
        }
        return mainBudgetInfoItems;

    }

    /**
     * 获取业务规划表
     */
    private List<ComboItem> getbusinessPlanSheetList() {
        // One combo item per business table, captioned with its tab name and valued by its tab
        // key.
        ColumnList columnList = getColumnListFromParam();
        List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
        List<ComboItem> businessPlanSheetItems = new ArrayList<>(10);
        for (BizTableConfig bizTableConfig: bizTableConfigList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(bizTableConfig.getTabName()));
            comboItem.setValue(bizTableConfig.getTabKey());
            businessPlanSheetItems.add(comboItem);
        }
        return businessPlanSheetItems;

    }

    private void sendCreateGridColumns(EntryAp entryAp) {
        // Queues a client call that rebuilds the business-plan grid's columns from the serialized
        // layout.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.preInvokeControlMethod("entryentity_businessplan", "createGridColumns", new Object[] {entryAp.createControl()});
    }

    /**
     * 根据维度id获取列数据
     */
    private BaseColumn getHasDimensionColumn(Long dimId) {
        // Returns the first h column of a dimension type whose dimension id equals dimId, or null
        // if none matches; dimId is unboxed for each comparison.
        BaseColumn baseColumn = null;
        List<BaseColumn> baseColumns = this.getBaseColumns(this.getColumnListFromParam());
        for (BaseColumn candidateColumn: baseColumns) {
            if (candidateColumn instanceof DimensionColumn) {
                DimensionColumn dimensionColumn = (DimensionColumn) candidateColumn;
                if (dimensionColumn.getDimensionId() == dimId) {
                    baseColumn = dimensionColumn;
                    break;
                }
            } else if (candidateColumn instanceof RelationDimensionColumn){
                RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) candidateColumn;
                if (relationDimensionColumn.getDimensionId() == dimId) {
                    baseColumn = candidateColumn;
                    break;
                }
            } else if (candidateColumn instanceof RowDimensionColumn) {
                RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) candidateColumn;
                if (rowDimensionColumn.getDimensionId() == dimId) {
                    baseColumn = candidateColumn;
                    break;
                }
            }
        }
        return baseColumn;
    }

    private void columnListSort(ColumnList columnList) {
        // 对列进行排序
        List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();
        columns.sort((o1, o2) -> Integer.compare(o1.getSort(), o2.getSort()));
    }

    /**
     * 获取页面自定义参数
     */
    protected Map<String, Object> getParams() {
        IFormView view = this.getView();
        // A null view gives an empty map.
        if (view == null) {
            return new HashMap<>(16);
        }
        return this.getView().getFormShowParameter().getCustomParams();
    }

    /**
     * 获取模板id
     */
    protected Long getTemplateId() {
        Map<String, Object> params = this.getParams();
        Object templateId = params.get("templateId");
        // The templateId parameter is converted to a Long.
        return IDUtils.toLong(templateId);
    }

    protected ColumnList getColumnListFromParam() {
        IFormView view = this.getView();
        // Without a view the column list cannot be read, so null is returned and nothing is
        // cached.
        if (view == null) {
            return null;
        }
        // Parsed only while the field is still null; an absent or empty parameter leaves it null,
        // so later calls try again.
        if (this.columnList == null) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            String columnListStr = (String) formShowParameter.getCustomParam("cache_column_list_key");
            if (StringUtils.isNotEmpty(columnListStr)) {
                ColumnList columnList = SerializationUtils.fromJsonString(columnListStr, ColumnList.class);
                // Sorted after parsing so callers see columns in display order.
                this.columnListSort(columnList);
                this.columnList = columnList;
            }

        }
        return this.columnList;
    }

    private void setColumnListToParam(FormShowParameter formShowParameter, ColumnList columnList) {
        if (columnList == null) {
            return;
        }
        // Stored as JSON under the key that getColumnListFromParam reads.
        formShowParameter.setCustomParam("cache_column_list_key", SerializationUtils.toJsonString(columnList));
    }

    protected List<Map<String, String>> getRowDimsFromParam(FormShowParameter formShowParameter) {
        // A given show parameter wins; if it is null or has no rowDims, the view's parameter is
        // used, then an empty list. Values are cast unchecked to lists of string maps.
        if (formShowParameter != null) {
            Object rowDimsObj = formShowParameter.getCustomParam("rowDims");
            if (rowDimsObj != null) {
                return (List<Map<String, String>>) rowDimsObj;
            }
        }
        IFormView view = this.getView();
        if (view == null) {
            return new ArrayList<>(0);
        }
        FormShowParameter viewFormShowParameter = view.getFormShowParameter();
        Object rowDimsStr = viewFormShowParameter.getCustomParam("rowDims");
        if (rowDimsStr != null) {
            return (List<Map<String, String>>) rowDimsStr;
        }
        return new ArrayList<>(0);
    }

    /**
     * 获取模板对象
     */
    protected DynamicObject getTemplateObj() {
        Long templateId = this.getTemplateId();
        // Loaded from cache by the template id in the show parameter.
        return BusinessDataServiceHelper.loadSingleFromCache(templateId, "eb_applytemplate");
    }

    /**
     * 获取模板编码
     */
    protected String getTemplateNumber() {
        DynamicObject templateObj = this.getTemplateObj();
        // The number is read straight from the loaded template object.
        return templateObj.getString("number");
    }

    /**
     * 获取页面缓存的数据
     */
    protected Map<String, List<Long>> getCacheSelectedPanelDimIds() {
        // JSON map keyed by dimension use type with lists of dimension ids; a missing or empty
        // cache entry yields an empty map.
        String cacheSelectedPanelDimIdsStr = this.getPageCache().get("cache_dim_cfg_key");
        if (StringUtils.isEmpty(cacheSelectedPanelDimIdsStr)) {
            return new HashMap<>(0);
        }
        return SerializationUtils.fromJsonString(cacheSelectedPanelDimIdsStr, Map.class);
    }

    /**
     * 获取业务规划分录对应的列key
     */
    protected String getBusinessPlanEntryColKey(String key) {
        // For example key abc gives entryentity_businessplan_abc, the prefix that onGetControl
        // routes to the business-plan editors.
        return "entryentity_businessplan_" + key;
    }
}

package kd.epm.eb.formplugin.applytemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimAreaCfgService;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 模板列设置
 */
public class FormColumnSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ClickListener, BeforeF7SelectListener {

    /**
     * 列类别
     */
    private String columnCategory = "";

    /**
     * Stays 0 unless set elsewhere, and then no business model id equals it in the dimension F7.
     */
    private long fromParentBussinessId = 0;

    /**
     * One shared service instance for all plugin instances.
     */
    private static final ApplyTemplateDimAreaCfgService dimAreaCfgService = ApplyTemplateDimAreaCfgService.getInstance();

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();

        if (StringUtils.equals(fieldKey, "bussinessmodelid")  // 数据范围
            || StringUtils.equals(fieldKey, "relationbussinessmodelid") // 关联业务模型
            || StringUtils.equals(fieldKey, "frombussinessmodelid")  // 引用数据范围
        ) {

            // The list is limited to id is null until a parent-linked business model is found.
            // When one is found, the list is limited to entries with the same business model and
            // model as that one.
            QFilter qFilter = new QFilter("id", QCP.is_null, null);

            // 父级联动的模型,只能从这个模型引用
            DynamicObject fromParentBussinessModel = this.getBussinessModelById();
            if (fromParentBussinessModel != null){
                qFilter = new QFilter("businessmodel", QCP.equals,fromParentBussinessModel.getLong("businessmodel.id"));
                qFilter  = qFilter.and(new QFilter("model", QCP.equals,fromParentBussinessModel.getLong("model.id")));
            }

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        if (StringUtils.equals(fieldKey, "dimensionid")) {

            // The list stays on the id-is-null filter when there is no business model to take
            // dimensions from.
            QFilter qFilter = new QFilter("id", QCP.is_null, null);

            String type = (String) this.getModel().getValue("type");
            DynamicObject bussModel = (DynamicObject) this.getModel().getValue("bussinessmodelid");
            // 文本复制列支持处理父级数据范围的维度
            if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Text))) {
                // For text copy columns the parent business model replaces whatever is chosen in
                // bussinessmodelid, even when it is null.
                bussModel = this.getBussinessModelById();
            }

            List<Long> disIds = new ArrayList<>();
            if (bussModel != null) {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bussModel.getLong("model.id"));
                long bussinessModelId = bussModel.getLong("id");
                // 父级联动的模型,只能从这个模型引用
                if (bussinessModelId == fromParentBussinessId) {
                    //本地模型,取下列的维度，否则按模型取
                    List<String> dimNums = this.getDimParam("panel3", TempDimConfig::getDimensionNumber);
                    // 文本复制列的 维度选择支持 维度取值panel4 对他来说他们代表的都是模板的维度
                    if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Text))) {
                        dimNums.addAll(this.getDimParam("panel4", TempDimConfig::getDimensionNumber));
                    }
                    DynamicObject bussRangeModel = bussModel.getDynamicObject("businessmodel");
                    QFilter qFilter2 = new QFilter("id", QCP.in, bussRangeModel.getLong("id"));

                    // Each row is one view entry, so each row contributes at most one dimension
                    // id. A dimension listed in dimNums but absent from the view is not offered.
                    DynamicObjectCollection datas = QueryServiceHelper.query("eb_businessmodel", "id,viewentry.dimension,viewentry.dimension.number", new QFilter[]{qFilter2});
                    for (DynamicObject data : datas) {
                        String number = data.getString("viewentry.dimension.number");
                        if (dimNums.contains(number)) {
                            disIds.add(data.getLong("viewentry.dimension"));
                        }
                    }
                    qFilter = new QFilter("id", QCP.in, disIds);
                } else {
                    List<Dimension> dimensionList = modelCacheHelper.getDimensionList(bussinessModelId);
                    List<Long> ids = dimensionList.stream().map(e -> e.getId()).collect(Collectors.toList());
                    qFilter = new QFilter("id", QCP.in, ids);
                }
            }


            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        if (StringUtils.equals(fieldKey, "relationdimensionid")) {

            QFilter qFilter = new QFilter("id", QCP.is_null, null);
            String type = (String) this.getModel().getValue("type");
            // 非关联取值列只能选择模板维度
            if (!StringUtils.equals(type, this.getColumnType(ColumnEnum.RelationValue))) {
                qFilter = new QFilter("id", QCP.in, this.getDimIds("panel3"));
            }

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        if (StringUtils.equals(fieldKey, "dimensionrelationid")) {

            //根据是否是多维度关系显示对应的数据
            Object value = getModel().getValue("dimensionrelationidtype");
            // With no relation type chosen, the method returns here, so the list keeps whatever
            // filter it already had.
            if (value == null || StringUtils.isEmpty(value.toString())) {
                return;
            }
            String relationType = value.toString();
            if (StringUtils.equals("epm_multidimrelation", relationType)) {
                DynamicObject mainDimObj = (DynamicObject) getModel().getValue("dimensionid");
                List<Long> relationIds = new ArrayList<>(16);
                if (null != mainDimObj) {
                    Long mainDimId = mainDimObj.getLong("id");
                    String mainDimNumber = mainDimObj.getString("number");
                    DynamicObject businessModelObj = getBussinessModelById();
                    // Without a business model, the view is looked up with data set id 0.
                    long dataSetId = 0L;
                    if (null != businessModelObj) {
                        dataSetId = businessModelObj.getLong("id");
                    }
                    Long viewId = DimensionViewServiceHelper.getViewId(dataSetId, mainDimNumber);

                    // Only multi-dimension relation schemes are kept in which this dimension is
                    // the main dimension under its view in the current data set.
                    QFilter filter = new QFilter("entryentity.dimensionview.id", QCP.equals, viewId);
                    filter.and("entryentity.ismaindim", QCP.equals, "1")
                            .and("entryentity.dimension.id", QCP.equals, mainDimId);
                    DynamicObject[] dimRelationSchemeList = BusinessDataServiceHelper.load(
                            "epm_multidimrelation", "id", filter.toArray());
                    if (null != dimRelationSchemeList && dimRelationSchemeList.length > 0) {
                        for (DynamicObject dynamicObject : dimRelationSchemeList) {
                            relationIds.add(dynamicObject.getLong("id"));
                        }
                    }
                }
                QFilter qFilter = new QFilter("id", QCP.in, relationIds);

                // 父级联动的模型,只能从这个模型引用,只添加这个模型的过滤
                DynamicObject fromParentBussinessModel = this.getBussinessModelById();
                Long bizRangeId = 0L;
                if (fromParentBussinessModel != null){
                    bizRangeId = fromParentBussinessModel.getLong("businessmodel.id");
                }
                // With no parent-linked model, bizRangeId stays 0, so the filter asks for
                // businessmodel.fbasedataid equal to 0.
                QFilter qf = new QFilter("businessmodel.fbasedataid",QCP.equals,bizRangeId);
                qFilter.and(qf);

                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            } else {
                // 高级维度关系
                QFilter qFilter = new QFilter("model", "=", getModelId());
                qFilter.and(new QFilter("affectrange", "=", DimRelationScope.TEMPLATE.getIndex()));
                qFilter.and(new QFilter("enable", "=", true));
                DynamicObject disModel1 = (DynamicObject) this.getModel().getValue("dimensionid");
                DynamicObject disModel2 = (DynamicObject) this.getModel().getValue("relationdimensionid");
                Long disId1 = (disModel1 != null) ? disModel1.getLong("id") : 0L;
                Long disId2 = (disModel2 != null) ? disModel2.getLong("id") : 0L;

                String select = "id,affectrange,entryentity,entryentity.dimension," +
                        "entryentity.dimview,entryentity.dimproperty,entryentity.seq";
                DynamicObject[] datas = BusinessDataServiceHelper.load("epm_dimensionrelation", select,
                        new QFilter[]{qFilter});
                Set<Long> ids = Arrays.stream(datas).filter(e -> {
                    DynamicObjectCollection objects = e.getDynamicObjectCollection("entryentity");
                    // A relation qualifies only if it has exactly two entries holding the two
                    // chosen dimensions in either order: (A,B) or (B,A). An unset dimension counts
                    // as id 0.
                    if (objects.size() != 2) {
                        return false;
                    }
                    Long dimensionId1 = objects.get(0).getLong("dimension_id");
                    Long dimensionId2 = objects.get(1).getLong("dimension_id");
                    if ((Objects.equals(disId1, dimensionId1) &&
                            Objects.equals(disId2, dimensionId2)) ||
                            (Objects.equals(disId1, dimensionId2) &&
                                    Objects.equals(disId2, dimensionId1))) {
                        return true;
                    }
                    return false;
                }).map(e -> e.getLong("id")).collect(Collectors.toSet());
                qFilter = new QFilter("id", QCP.in, ids);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
        if(StringUtils.equals(fieldKey, "reladimensionrelationid")) {
            QFilter qFilter = new QFilter("id", QCP.is_null, null);

            // 高级维度关系
            DynamicObject disModel2 = (DynamicObject) this.getModel().getValue("relationdimensionid");

            long disId2 = 0L;
            if (disModel2 != null){
                disId2 = disModel2.getLong("id");
            }


            List<Long> ids = new ArrayList<>();
            // Both relation ends are compared as strings against the relation dimension id, which
            // is "0" when no relation dimension is chosen.
            QFilter qFilter1 = new QFilter("dimension1",QCP.equals,String.valueOf(disId2));
            QFilter qFilter2 = new QFilter("dimension2",QCP.equals,String.valueOf(disId2));

            QFilter qFilter3 = qFilter1.or(qFilter2);

            DynamicObjectCollection datas1 = QueryServiceHelper.query("epm_dimensionrelation", "id,dimension1,dimension2", new QFilter[]{qFilter3});
            for (DynamicObject data1:datas1){
                ids.add(data1.getLong("id"));
            }

            qFilter = new QFilter("id",QCP.in,ids);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        if(StringUtils.equals(fieldKey, "metricmemberid")){

            // datatype 为 3,是度量
            QFilter qFilter = new QFilter("datatype",QCP.equals,"3");

            // 当前选择的模型
            IFormView parentView = this.getView().getParentView();
            // The measures are narrowed to the parent form's model only when there is a parent
            // view and it has a model chosen.
            if (parentView != null){
                DynamicObject model = (DynamicObject) parentView.getModel().getValue("model");

                if (model != null){
                    qFilter.and(new QFilter("model",QCP.equals,model.getLong("id")));
                }
            }

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }


        if (StringUtils.equals(fieldKey, "dimensionrelationschema")) {
            // 高级维度关系
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and(new QFilter("affectrange", "=", DimRelationScope.TEMPLATE.getIndex()));
            qFilter.and(new QFilter("enable", "=", true));
            DynamicObject disModel1 = (DynamicObject) this.getModel().getValue("dimensionid");

            Long disId1 = (disModel1 != null) ? disModel1.getLong("id") : 0L;

            HashSet<Long> hidDimIdSet = new HashSet<>(16);
            // Hidden dimensions come from the business form's flex info. Without that info no
            // relation is dropped for hiding.
            DimFlexInfo maindimFlexInfo = getBizDimFlexInfo();
            if (maindimFlexInfo != null){
                Map<String, TempDimConfig> hidDimConfig = maindimFlexInfo.getHidDimConfig();
                hidDimConfig.forEach((key,value) -> {
                    hidDimIdSet.add(value.getDimensionId());
                });
            }

            String select = "id,affectrange,entryentity,entryentity.dimension," +
                    "entryentity.dimview,entryentity.dimproperty,entryentity.seq";
            DynamicObject[] datas = BusinessDataServiceHelper.load("epm_dimensionrelation", select,
                    new QFilter[]{qFilter});
            // 过滤隐藏维度的关系
            Set<Long> ids = Arrays.stream(datas).filter(e -> {
                DynamicObjectCollection objects = e.getDynamicObjectCollection("entryentity");
                // Relations with fewer than two entries are dropped. The rest must include the
                // main dimension and none of the hidden dimensions. For example, with hidden {H},
                // relation {A,B} is kept for main dimension A, while {A,H} is not.
                if (objects.size() < 2) {
                    return false;
                }

                Set<Long> dimensionIds = objects.stream().map(s -> s.getLong("dimension.id")).collect(Collectors.toSet());
                if (dimensionIds.contains(disId1) && dimensionIds.stream().noneMatch(hidDimIdSet::contains)){
                    return true;
                }
                return false;
            }).map(e -> e.getLong("id")).collect(Collectors.toSet());
            qFilter = new QFilter("id", QCP.in, ids);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        if (StringUtils.equals(fieldKey, "reporttemplates")) {
            // The standard F7 list is cancelled and replaced by a modal template picker. The
            // result comes back through the "selectTemplate" close callback.
            event.setCancel(true);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            formShowParameter.setCustomParam("KEY_DATASET_ID", this.getDataSetId());

            Object reporttemplates = this.getModel().getValue("reporttemplates");

            List<Long> ids = new ArrayList<>(16);
            if (reporttemplates instanceof DynamicObjectCollection){
                DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)reporttemplates;

                for (DynamicObject dynamicObject:dynamicObjects){
                    // The ids already selected in the multi-select field are passed to the picker
                    // as a JSON list.
                    Long baseDataId = dynamicObject.getLong("fbasedataid.id");
                    ids.add(baseDataId);
                }
            }

            formShowParameter.setCustomParam("templates", SerializationUtils.toJsonString(ids));
            formShowParameter.setFormId("eb_relevancetemplate1");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectTemplate")); //回调
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("1200");
            styleCss.setHeight("600");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

            this.getView().showForm(formShowParameter);

        }
    }

    /**
     * 校验当前列的数据对应维度组合不能与同类别的其它列重复，审计追踪取值为非明细成员时不进行校验
     */
    private void validateToDataMapDimension() {

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");

        Set<Long> rowDimIds = new HashSet<>(this.getDimIds("panel4"));

        List<String> errorRowDim = new ArrayList<>();
        List<DynamicObject> entrysTemp = new ArrayList<>(16);
        for (DynamicObject entry : entrys) {

            Long emid = entry.getLong("e_dimensionmemberid");
            Long dimId = entry.getLong("e_dimensionid.id");
            // Entries with member id 0 have no member and never enter the key. If such an entry is
            // on a row dimension (panel4), the only effect is the updateValidateCache call below;
            // no exception is thrown for it.
            if (emid == 0) {
                if (rowDimIds.contains(dimId)) {
                    errorRowDim.add(entry.getString("e_dimensionid.name"));
                }
            } else {
                entrysTemp.add(entry);
            }
        }
        if (!errorRowDim.isEmpty()) {
            this.updateValidateCache();
        }

        // With no entry rows there is nothing to compare, so the method returns before loading the
        // cached columns.
        if (entrys.isEmpty()) {
            return;
        }
        // Sorting by dimension id makes the key independent of entry order. Members 100 on
        // dimension 10 and 200 on dimension 20 give "10_100_20_200" whatever order the rows were
        // entered in.
        entrysTemp.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Long sort0 = o1.getLong("e_dimensionid.id");
                Long sort1 = o2.getLong("e_dimensionid.id");
                return sort0.compareTo(sort1);
            }
        });

        String currentValue = "";

        List<String> entrysIdconcat = new ArrayList<>();
        for (DynamicObject model : entrysTemp) {
            String number = model.getString("e_dimensionid.number");
            String eid = model.getString("e_dimensionid.id");
            String emid = model.getString("e_dimensionmemberid");
            String membNum = model.getString("e_dimensionmembernum");

            // 审计追踪取值为 @ 开头或非明细成员时，停止拼接后续维度
            if (StringUtils.equals(number, SysDimensionEnum.AuditTrail.getNumber())) {
                Member member = this.getIModelCacheHelper().getMember(number,
                        0L, IDUtils.toLong(emid));

                // An audit-trail member whose number starts with "@", or which is not a leaf, ends
                // the key here, so later dimensions are left out. For example, with dimension 10
                // on member 100, then the audit trail on a non-leaf member, then dimension 30, the
                // key is only "10_100".
                if (notEmpty(membNum) && membNum.startsWith("@") || (member != null && !member.isLeaf())) {
                    break;
                }
            }

            entrysIdconcat.add(eid + "_" + emid);
        }
        currentValue = String.join("_", entrysIdconcat);

        String key = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");
        ColumnList columnList = this.getCacheColumns();
        List<BaseColumn> columns = columnList.getColumns();

        // Business form columns skip the duplicate check. The key above is still built for them,
        // but it is unused.
        if (this.isBizFormColumn()) {
            return;
        }

        // Only columns of the same category as this one are compared. The column being edited is
        // skipped by its "columnkey" so it never matches itself.
        List<BaseColumn> finds = columns.stream().filter(s->s.getCategory().equals(this.columnCategory)).collect(Collectors.toList());
        for (BaseColumn model : finds) {

            if (model.getKey().equals(key)) {
                continue;
            }

            List<DataMapDimension> dataMapDimensions = null;
            if (model.getType() == ColumnEnum.Cal) {
                CalculateColumn column = (CalculateColumn) model;
                dataMapDimensions = column.getDataMapDimensions();
            } else if (model.getType() == ColumnEnum.Measure) {
                MeasureColumn column = (MeasureColumn) model;
                dataMapDimensions = column.getDataMapDimensions();
            } else if (model.getType() == ColumnEnum.RelationValue) {
                // The cast goes through Object, unlike the other branches.
                RelationValueColumn column = (RelationValueColumn) (Object) model;
                dataMapDimensions = column.getDataMapDimensions();
            } else if (model.getType() == ColumnEnum.DimensionData) {
                DimensionDataColumn column = (DimensionDataColumn) model;
                dataMapDimensions = column.getDataMapDimensions();
            }

            if (dataMapDimensions == null || dataMapDimensions.isEmpty()) {
                continue;
            }

            // 直接对原数据排序
            dataMapDimensions.sort(new Comparator<DataMapDimension>() {
                @Override
                public int compare(DataMapDimension o1, DataMapDimension o2) {

                    Long sort0 = o1.getDimensionId();
                    Long sort1 = o2.getDimensionId();
                    return sort0.compareTo(sort1);
                }
            });

            String compareValue = "";

            List<String> compareIdconcat = new ArrayList<>(dataMapDimensions.size());
            for (DataMapDimension dataMapDimension : dataMapDimensions) {
                String eid = String.valueOf(dataMapDimension.getDimensionId());
                String emid = String.valueOf(dataMapDimension.getDimensionRememberId());

                compareIdconcat.add(eid + "_" + emid);
            }
            compareValue = String.join("_", compareIdconcat);

            // 审计追踪取值为非明细成员时不进行校验
            if (dimAreaCfgService.auditTrailIsNoLeaf(this.getIModelCacheHelper(), dataMapDimensions)){
                continue;
            }

            // The other column's key always holds all its dimensions, while the current key may
            // have been cut short at the audit trail. A match therefore needs both sides to cover
            // the same dimension-member pairs.
            if (StringUtils.equals(compareValue, currentValue)) {
                this.updateValidateCache();
                throw new KDBizException(ResManager.loadKDString("该维度组合已存在于数据对应维度中。", "FormColumnSettingPlugin_20", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    private void validateTextRelationDimension() {

        // These checks apply only when isrelationdimension is ticked. They run in a fixed order:
        // dimension, measure, then member range, and the first missing value throws.
        boolean isRelationDim = (boolean) this.getModel().getValue("isrelationdimension");

        if (isRelationDim) {
            DynamicObject dimmModel = (DynamicObject) this.getModel().getValue("dimensionid");
            String rangeText = (String) this.getModel().getValue("dimensionmemberrangeid");
            DynamicObject metricModel = (DynamicObject) this.getModel().getValue("metricmemberid");
            if (dimmModel == null) {
                // updateValidateCache is called before each validation exception in this class.
                this.updateValidateCache();
                throw new KDBizException(getErrorInfoDimensionIsNotEmpty());
            }

            if (metricModel == null) {
                this.updateValidateCache();
                throw new KDBizException(ResManager.loadKDString("度量不能为空", "FormColumnSettingPlugin_11", "epm-eb-formplugin", new Object[0]));
            }

            if (StringUtils.isEmpty(rangeText)) {
                this.updateValidateCache();
                throw new KDBizException(getErrorInfoDimensionRemberRangeIsNotEmpty());
            }
        }
    }

}

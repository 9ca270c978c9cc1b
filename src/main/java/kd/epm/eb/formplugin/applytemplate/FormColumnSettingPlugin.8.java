package kd.epm.eb.formplugin.applytemplate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class FormColumnSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ClickListener,
        BeforeF7SelectListener {

    private String columnCategory = "";

    /**
     * 验证枚举项是否为空，以及枚举编码、名称是否重复
     */
    private void validateEnumDataRepeat() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("enumentryentity");
        List<String> numbers = new ArrayList<>(16);
        List<String> names = new ArrayList<>(16);
        List<String> emptys = new ArrayList<>(16);
        // Row numbers are 1-based and count every row. Empty rows at positions 2 and 5 are
        // reported as "2,5".
        int i = 1;
        if (entryEntity != null && !entryEntity.isEmpty()) {
            for (DynamicObject entry : entryEntity) {
                String number = entry.getString("enum_number");
                String name = entry.getString("enum_name");
                if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
                    emptys.add(String.valueOf(i));
                }
                numbers.add(number);
                names.add(name);
                i++;
            }
        }
        List<String> vnumbers = new ArrayList<>(16);
        List<String> vnames = new ArrayList<>(16);
        // Each code is counted, and any code seen more than once is listed once. For example,
        // A,B,A gives [A]. The listed order follows map iteration, not row order.
        Map<String, Long> groupdata = numbers.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        for (Map.Entry<String, Long> stringListEntry : groupdata.entrySet()) {
            Long count = stringListEntry.getValue();
            String value = stringListEntry.getKey();
            if (count > 1) {
                vnumbers.add(value);
            }
        }
        Map<String, Long> groupdataname = names.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        for (Map.Entry<String, Long> stringListEntry : groupdataname.entrySet()) {
            Long count = stringListEntry.getValue();
            String value = stringListEntry.getKey();
            if (count > 1) {
                vnames.add(value);
            }
        }
        // Checks run in a fixed order: empty rows, then duplicate codes, then duplicate names.
        // Only the first failure is reported. This empty-row check throws without calling
        // updateValidateCache, unlike the duplicate checks.
        if (!emptys.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("第[%1]行不能为空。", "FormColumnSettingPlugin_27", "epm-eb-formplugin", String.join(",", emptys)));
        }
        if (!vnumbers.isEmpty()) {
            updateValidateCache();
            throw new KDBizException(ResManager.loadResFormat("枚举编码存在重复[%1]", "FormColumnSettingPlugin_25", "epm-eb-formplugin", String.join(",", vnumbers)));
        }
        if (!vnames.isEmpty()) {
            updateValidateCache();
            throw new KDBizException(ResManager.loadResFormat("枚举名称存在重复[%1]", "FormColumnSettingPlugin_26", "epm-eb-formplugin", String.join(",", vnames)));
        }
    }

    private void validateRelationDimension() {
        DynamicObject bussModel = (DynamicObject) this.getModel().getValue("bussinessmodelid");
        DynamicObject dimmModel = (DynamicObject) this.getModel().getValue("dimensionid");
        String rangeText = (String) this.getModel().getValue("dimensionmemberrangeid");
        DynamicObject relationBussModel = (DynamicObject) this.getModel().getValue("relationbussinessmodelid");
        DynamicObject relationDissModel = (DynamicObject) this.getModel().getValue("relationdimensionid");
        DynamicObject dissBussRelationModel = (DynamicObject) this.getModel().getValue("dimensionrelationid");
        // Checks stop at the first missing value: dataset, then dimension, then the repeat check,
        // then relation dimension, then dimension business relation. Each failure calls
        // updateValidateCache before throwing.
        if (bussModel == null) {
            updateValidateCache();
            throw new KDBizException((this.getErrorInfoBussinessModelIsNotEmpty()));
        } else {
            if (dimmModel == null) {
                updateValidateCache();
                throw new KDBizException(this.getErrorInfoDimensionIsNotEmpty());
            } else {
                ValidateRelationDimensionIsRepeat();
                Object value = getModel().getValue("dimensionrelationidtype");
                // A relation dimension is only required when a relation type is set and it is not
                // epm_multidimrelation. A null type skips this check.
                if (relationDissModel == null && value != null && !StringUtils.equals("epm_multidimrelation", value.toString())) {
                    updateValidateCache();
                    throw new KDBizException(this.getErrorInfoRelationDimensionIsNotEmpty());
                } else {
                    // The dimension business relation is required whenever the earlier checks
                    // pass, including for multi-dimension relations.
                    if (dissBussRelationModel == null) {
                        updateValidateCache();
                        throw new KDBizException(ResManager.loadKDString("维度业务关系不允许为空。", "FormColumnSettingPlugin_14", "epm-eb-formplugin"));
                    }
                }
            }
        }
    }

    private String getErrorInfoBussinessModelIsNotEmpty() {
        return ResManager.loadKDString("数据集不允许为空。", "FormColumnSettingPlugin_10", "epm-eb-formplugin");
    }

    private String getErrorInfoDimensionIsNotEmpty() {
        return (String) ResManager.loadKDString("维度不能为空", "FormColumnSettingPlugin_8", "epm-eb-formplugin", new Object[0]);
    }

    private String getErrorInfoDimensionRemberRangeIsNotEmpty() {
        return ResManager.loadKDString("维度成员范围不允许为空。", "FormColumnSettingPlugin_9", "epm-eb-formplugin");
    }

    private String getErrorInfoDimensionRelationSchemaIsNotEmpty() {
        return ResManager.loadKDString("维度关系方案不能为空", "FormColumnSettingPlugin_86", "epm-eb-formplugin");
    }

    private String getErrorInfoRelationDimensionIsNotEmpty() {
        return ResManager.loadKDString("关联维度不允许为空。", "FormColumnSettingPlugin_13", "epm-eb-formplugin");
    }

    /**
     * Each key clears only the fields that depend on it directly. A dimension change also drops
     * the cached member range.
     */
    private void clearRelationValues(String key) {
        if (StringUtils.equals(key, "bussinessmodelid")) {
            this.getModel().setValue("dimensionid", (Object) null);
        }

        if (StringUtils.equals(key, "dimensionid")) {
            this.getModel().setValue("dimensionmemberrangeid", (Object) null);
            this.clearCacheDimenRange();
        }

        if (StringUtils.equals(key, "relationbussinessmodelid") || StringUtils.equals(key, "frombussinessmodelid")) {
            this.getModel().setValue("relationdimensionid", (Object) null);
        }

        if (StringUtils.equals(key, "relationdimensionid")) {
            this.getModel().setValue("dimensionrelationid", (Object) null);
            this.getModel().setValue("reladimensionrelationid", (Object) null);
        }

    }

    private void changeDimesionSchema() {
        String type = (String) getModel().getValue("type");
        // This only applies to row-dimension columns. Turning dimension relation off clears the
        // schema and the hide flag before their controls are updated.
        if (StringUtils.equals(type, getColumnType(ColumnEnum.RowDimension))) {
            Boolean value = (Boolean) getModel().getValue("isdimensionrelationid");
            if (!value) {
                getModel().setValue("dimensionrelationschema", null);
                getModel().setValue("ishide", null);
            }
            // 非业务表页签时，“隐藏”随是否启用维度关系解锁
            String bizTabKey = getBizTabKey();
            // The hide control is locked or unlocked only when there is no business tab key.
            if (null == bizTabKey) {
                getView().setEnable(value, new String[]{"ishide"});
            }
            getView().setVisible(value, new String[]{"dimensionrelationschema"});
        }
    }

    //属性“来源数据模型”控制是否拉取模型数据，如果拉取模型就控制是否公式
    private void changeIsPullModel() {
        Boolean value = (Boolean) this.getModel().getValue("ispullfrommodel");
        // Pulling from the model forces the formula off and locks it. Turning pulling off unlocks
        // the formula without restoring its value.
        if (value) {
            this.getModel().setValue("isformula", false);
        }
        getView().setEnable(!value, new String[]{"isformula"});
    }

    private void showOrHideFormul() {
        Boolean isFromula = (Boolean) getModel().getValue("isformula");
        // Switching the formula off also erases the formula text, so switching it back on starts
        // empty.
        if (!isFromula) {
            setFormula("");
        }
        getView().setVisible(isFromula, new String[]{"flexpanelapcal"});
    }

    //赋值
    private void setRowDimensionColumn(RowDimensionColumn model) {
        getModel().setValue("key", model.getKey());
        getModel().setValue("sort", model.getSort());
        getModel().setValue("type", model.getType().getValue());
        getModel().setValue("title", model.getTitle());
        // The category comes from this plugin's columnCategory field, not from the column being
        // loaded.
        getModel().setValue("columncategory", columnCategory);
        getModel().setValue("ismustinput", model.getIsmustinput());
        getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
        getModel().setValue("isdoubletitle", model.isIsdoubletitle());
        getModel().setValue("grouptitle", model.getGrouptitle());
        getModel().setValue("displayoption", model.getShowOptionEnum().getValue());
        getModel().setValue("bussinessmodelid", model.getBussinessModelId());
        getModel().setValue("dimensionid", model.getDimensionId());
        getModel().setValue("isdimensionrelationid", model.getEnableDimensionRelation());
        getModel().setValue("ishide", model.getHide());
        getModel().setValue("dimensionrelationschema", model.getDimensionRelationSchemas().toArray());
        getModel().setValue("readonly", model.getReadonly());
        setDimensionMemberRange(model.getDimensionMemberRanges(), new StringBuilder());
    }

    //获取值
    private RowDimensionColumn getRowDimensionColumn() {
        RowDimensionColumn column = getColumn(RowDimensionColumn.class);
        String key = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");
        // A non-positive sort is normalised to 0 here. Data columns instead receive the next free
        // sort.
        if (column.getSort() <= 0) {
            column.setSort(0);
        }
        // deleteColumn is called only when the key the dialog opened with differs from the
        // column's key.
        if (key != null) {
            if (!key.equals(column.getKey())) {
                deleteColumn((String) this.getModelValue("key"));//修改key后，删除原有的key
            }
        }
        column.setTitle((String) getModelValue("title"));
        column.setCategory((String) getModelValue("columncategory"));
        column.setIsmustinput((Boolean) getModelValue("ismustinput"));
        column.setIspullfrommodel((Boolean) getModelValue("ispullfrommodel"));
        column.setShowOptionEnum(getShowOptionEnumByValue((String) getModelValue("displayoption")));
        column.setIsdoubletitle((Boolean) getModelValue("isdoubletitle"));
        column.setGrouptitle((String) getModelValue("grouptitle"));
        column.setBussinessModelId(getDynamicModelValue("bussinessmodelid"));
        column.setDimensionId(getDynamicModelValue("dimensionid"));
        // 设置对应的成员模型id 以及维度编码
        DynamicObject model = (DynamicObject) getModel().getValue("dimensionid");
        // Member model and dimension number are only overwritten when a dimension is selected.
        // Otherwise the column keeps the values getColumn returned.
        if (model != null) {
            column.setBaseEntityId(model.getString("membermodel"));
            column.setDimNumber(model.getString("number"));
        }

        column.setReadonly((Boolean) getModelValue("readonly"));

        column.setDimensionMemberRanges(getDimensionMemberRange());

        column.setEnableDimensionRelation((Boolean) getModelValue("isdimensionrelationid"));
        column.setHide((Boolean) getModelValue("ishide"));
        List<Long> schemaIds = new ArrayList<>(16);
        DynamicObjectCollection coll = (DynamicObjectCollection) getModel().getValue("dimensionrelationschema");
        // Only the primary key of each selected schema is kept, in selection order.
        for (DynamicObject obj : coll) {
            DynamicObject basedataObj = obj.getDynamicObject("fbasedataid");
            Long basedataId = (Long) basedataObj.getPkValue();
            schemaIds.add(basedataId);
        }
        column.setDimensionRelationSchemas(schemaIds);
        return column;
    }

    //获取值
    private DimensionDataColumn getDimensionDataColumn(String formula) {
        DimensionDataColumn column = getColumn(DimensionDataColumn.class);
        int sort = (Integer) getModel().getValue("sort");
        // A sort of 0 marks a column without a position, so the next free sort is taken. It is
        // applied only if the column's own sort is not already positive.
        if (sort == 0) {
            sort = getNextSort();
        }
        column.setFieldtype(FieldTypeEnum.NumberField);
        if (column.getSort() <= 0) {
            column.setSort(sort);
        }
        // Unlike the row-dimension version, this deletes by the current key on every save.
        deleteColumn((String) this.getModelValue("key"));//修改key后，删除原有的key
        column.setTitle((String) getModelValue("title"));
        column.setCategory((String) getModelValue("columncategory"));
        column.setIsmustinput((Boolean) getModelValue("ismustinput"));
        column.setIspullfrommodel((Boolean) getModelValue("ispullfrommodel"));
        column.setIsdoubletitle((Boolean) getModelValue("isdoubletitle"));
        column.setGrouptitle((String) getModelValue("grouptitle"));
        column.setBeforesubmitnolook((Boolean) getModelValue("beforesubmitnolook"));
        column.setDataMapDimensions(getDataMapDissNew(column));
        // A column contains row dimensions when its mapped dimensions differ in count from the
        // dimensions in panel4. For example, 5 mapped against 4 in the panel gives true, and 4
        // against 4 gives false.
        column.setContainRowDim(column.getDataMapDimensions().size() != getDimIds("panel4").size());
        column.setIssummary((Boolean) getModelValue("issummary"));
        column.setHcolumnkey((String) getModelValue("hcolumnkey"));
        column.setScale((Integer) getModelValue("decimaldigit"));
        column.setOpenCalFormula((Boolean) getModelValue("isformula"));
        column.setFormula(formula);

        // 处理逻辑：将列配置的指标维度的选值，比较指标数据类型为比率的，则设置ViewPercentageSign展示百分号
        Set<String> rateMetricColumn = selectMetricColumn(column, getDataMapDissNew(column), getModelId(), MetricDataTypeEnum.RATE);
        column.setViewPercentageSign(!rateMetricColumn.isEmpty());

        // Only the primary key of each selected report template is kept, in selection order.
        List<Long> templateIds = new ArrayList<>(16);
        DynamicObjectCollection coll = (DynamicObjectCollection) getModel().getValue("reporttemplates");
        for (DynamicObject obj : coll) {
            DynamicObject basedataObj = obj.getDynamicObject("fbasedataid");
            Long basedataId = (Long) basedataObj.getPkValue();
            templateIds.add(basedataId);
        }
        column.setReportTemplates(templateIds);
        return column;
    }

    /**
     * 查询指标集合中满足对应数据类型（如 MetricDataTypeEnum.RATE 比率）的列
     */
    private Set<String> selectMetricColumn(DimensionDataColumn column, List<DataMapDimension> dataMapDimensions, Long modelId, MetricDataTypeEnum metricDataTypeEnum) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension metricDim = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        Set<String> result = new HashSet<>(16);
        if (dataMapDimensions != null) {
            for (DataMapDimension dataMapDimension : dataMapDimensions) {
                // Only mappings on the metric dimension are checked, and the others are ignored. A
                // null mapping list yields an empty set.
                if (dataMapDimension.getDimensionId() == metricDim.getId().longValue()) {
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), Long.valueOf(0L), Long.valueOf(dataMapDimension.getDimensionRememberId()));
                    if (member != null && metricDataTypeEnum.getIndex().equals(member.getDatatype())) {
                        result.add(column.getKey());
                    }
                }
            }
        }
        return result;
    }

    //赋值
    private void setDimensionDataColumn(DimensionDataColumn model) {
        getModel().setValue("key", model.getKey());
        getModel().setValue("sort", model.getSort());
        getModel().setValue("type", model.getType().getValue());
        getModel().setValue("title", model.getTitle());
        getModel().setValue("columncategory", columnCategory);
        getModel().setValue("ismustinput", model.getIsmustinput());
        getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
        getModel().setValue("isdoubletitle", model.isIsdoubletitle());
        getModel().setValue("grouptitle", model.getGrouptitle());
        getModel().setValue("beforesubmitnolook", model.isBeforesubmitnolook());
        getModel().setValue("issummary", model.isIssummary());
        getModel().setValue("hcolumnkey", model.getHcolumnkey());
        getModel().setValue("decimaldigit", model.getScale());
        getModel().setValue("isformula", model.getOpenCalFormula());
        getModel().setValue("reporttemplates", model.getReportTemplates().toArray());
        // The formula is set before showOrHideFormul. When isformula is false, the loaded formula
        // is therefore cleared and the panel hidden.
        setFormula(model.getFormula());
        setDataMapDiss(model.getDataMapDimensions());
        showOrHideFormul();
    }

    //业务表设置默认数据
    private void setDefaultData() {
        boolean bizFormColumn = isBizFormColumn();
        String type = (String) getModelValue("type");
        // For business-table data columns, pulling from the model is forced to true on every call,
        // whatever was saved.
        if (bizFormColumn && type.equals(getColumnType(ColumnEnum.DimensionData))) {
            getModel().setValue("ispullfrommodel", true);//拉取模型数据(业务表列为维度数据时，为是,每次都设置为true)
        }
        // Business-table columns can never edit the pull flag or the source text.
        getView().setEnable(!bizFormColumn, "ispullfrommodel");//业务表列 不可选
        getView().setEnable(!bizFormColumn, "sourcetext");//业务表列 不可选

        // Report templates are only visible on non-business data columns.
        getView().setVisible(!bizFormColumn && type.equals(getColumnType(ColumnEnum.DimensionData)), "reporttemplates");
    }

    private void pullModelChanged() {
        Boolean value = (Boolean) this.getModel().getValue("ispullfrommodel");
        // Row dimensions are added or removed to match the flag before the formula lock is synced.
        addOrDelRowDims(value);
        this.changeIsPullModel();
    }

    private Long getDataSetId() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The dataset id comes from the dataSet custom parameter passed when the form was opened.
        return IDUtils.toLong(customParams.get("dataSet"));
    }
}

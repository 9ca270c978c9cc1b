package kd.epm.eb.formplugin.applytemplate.config;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateTableCfgService;
import kd.epm.eb.common.applyTemplate.constants.AuditTrailUseEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDataInitCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DateColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EnumColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 申报模板参数配置
 */
public class ApplyTemplateCfgPlugin extends ApplyTemplateCfgBasePlugin implements BeforeF7SelectListener,
        TabSelectListener, CellClickListener, RowClickEventListener {
    private static final Log log = LogFactory.getLog(ApplyTemplateCfgPlugin.class);
    /**
     * 初始化数据列的多选控件id
     */
    private final static String MULINITDATACOLUMN = "mulinitdatacolumn";
    /**
     * 缓存helper
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * Steps run in this order because initPageData fills the column-config entry and caches that
     * setEnable then reads and writes by row index and column key. Enabling first would act on
     * rows not yet loaded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setVisible();
        initPageData();
        setEnable();
    }

    private void setEnable() {
        //设置列配置是否可编辑
        setColCfgDisEnable();

        //设置汇总、汇总显示属性是否可编辑
        setColAggDisable();

        //设置模型取数指标列的可写属性不可编辑
        setModelDataColDisable();

        //设置模型取数维度列及公式列的可写属性不可编辑
        setDimensionDataColumnDisable();
    }

    /**
     * 设置模型取数维度列及公式列的可写属性不可编辑
     */
    private void setDimensionDataColumnDisable() {
        //维度列中的模型取数列
        List<String> dimensionDataColKeys = getColumnListFromParam().getColumns()
                .stream().filter(col -> col instanceof DimensionDataColumn && col.getIspullfrommodel() && col.getKey().startsWith("h"))
                .map(BaseColumn::getKey).collect(Collectors.toList());
        //存在公式取数的列
        List<String> numberColKeys = getColumnListFromParam().getColumns()
                .stream().filter(col -> col instanceof NumberColumn && ((NumberColumn) col).isIsFormula() || col instanceof DimensionDataColumn
                        && StringUtils.isNotEmpty(((DimensionDataColumn) col).getFormula()))
                .map(BaseColumn::getKey).collect(Collectors.toList());

        //合并列集合
        if (CollectionUtils.isNotEmpty(numberColKeys)) {
            // A column can land in both lists. Disabling it twice has no further effect.
            dimensionDataColKeys.addAll(numberColKeys);
        }

        if (dimensionDataColKeys.size() > 0) {
            //设置可写属性不可编辑
            for (String colKey : dimensionDataColKeys) {
                // ColCfgPropEnum row indexes are 1-based and entry rows are 0-based. Only the
                // WRITE row is disabled; the loop touches nothing else.
                for (int i = 0; i < ColCfgPropEnum.values().length; i++) {
                    if (i == ColCfgPropEnum.WRITE.getRowIndex() - 1) {
                        getView().setEnable(false, i, colKey);
                    }
                }
            }
        }
    }

    /**
     * 设置模型取数指标列的可写属性不可编辑且不勾选
     */
    private void setModelDataColDisable() {
        //指标列中的模型取数列
        List<String> modelDataColKeys = getColumnListFromParam().getColumns()
                .stream().filter(col -> col instanceof MeasureColumn && col.getIspullfrommodel() && col.getKey().startsWith("h"))
                .map(BaseColumn::getKey).collect(Collectors.toList());

        if (modelDataColKeys.size() > 0) {
            for (String colKey : modelDataColKeys) {
                boolean hasVal = false;
                // hasVal records whether any property other than write, aggregate and summary
                // display is checked. Each cell read here must hold a non-null Boolean for the
                // unboxing cast.
                for (int i = 0; i < ColCfgPropEnum.values().length; i++) {
                    if (i == ColCfgPropEnum.WRITE.getRowIndex() - 1) {
                        getView().setEnable(false, i, colKey);
                        // Model-pulled measure columns are never writable, so write is unchecked
                        // as well as locked.
                        getModel().setValue(colKey, false, i);
                    } else if (i != ColCfgPropEnum.AGGREGATE.getRowIndex() - 1 && i != ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1
                            && (Boolean) getModel().getValue(colKey, i)) {
                        hasVal = true;
                    }
                }
                //如果都未选择，默认只读
                if (!hasVal) {
                    // With nothing left checked, read-only becomes the default so the column keeps
                    // at least one access property.
                    getModel().setValue(colKey, true, ColCfgPropEnum.READONLY.getRowIndex() - 1);
                }
            }
        }
    }

    /**
     * 设置汇总、汇总显示属性是否能编辑
     */
    private void setColAggDisable() {
        //获取汇总、汇总显示属性不可编辑的列
        List<String> disableAggKeys = getDisableAggKeys();
        //设置这些列的汇总、汇总显示属性不可编辑，且汇总不勾选
        int index = ColCfgPropEnum.AGGREGATE.getRowIndex() - 1;
        // Both aggregate and summary display are locked, but only the aggregate value is cleared
        // below. Summary display keeps whatever it held.
        getView().setEnable(false, index, disableAggKeys.toArray(new String[0]));
        getView().setEnable(false, ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1, disableAggKeys.toArray(new String[0]));
        for (String disableAggKey : disableAggKeys) {
            getModel().setValue(disableAggKey, false, index);
        }
    }

    private void setVisible() {
        getView().setVisible(false, new String[]{"audittrailpanel"});
    }

    private void setColCfgDisEnable() {
        // 申报页签下禁用维度列、非隐藏行维度列及隐藏行维度列的配置，其他页签启用
        FormTypeEnum currentTabType;

        List<String> disableColKeys = getDisableColKeys();
        // Apply tab locks every property row of these columns. Other tabs get an explicit enable,
        // so the result does not depend on a state set by an earlier call.
        for (int i = 0; i < ColCfgPropEnum.values().length; i++) {
            for (String rowDimCol : disableColKeys) {
                currentTabType = getCurrentTabType();
                if (FormTypeEnum.APPLY == currentTabType) {
                    getView().setEnable(false, i, rowDimCol);
                } else {
                    getView().setEnable(true, i, rowDimCol);
                }
            }
        }

        // Hidden row dimension columns are left out of getDisableColKeys and collected here under
        // the same apply-tab rule.
        List<String> hideRowCols = new ArrayList<>(16);

        ColumnList columnListFromParam = getColumnListFromParam();
        List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
        for (BaseColumn baseColumn : baseColumns) {
            if (baseColumn instanceof RowDimensionColumn) {
                RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
                if (rowDimensionColumn.getHide()) {
                    String key = baseColumn.getKey();
                    hideRowCols.add(key);
                }
            }
        }

        for (int i = 0; i < ColCfgPropEnum.values().length; i++) {
            for (String rowDimCol : hideRowCols) {
                currentTabType = getCurrentTabType();
                if (FormTypeEnum.APPLY == currentTabType) {
                    getView().setEnable(false, i, rowDimCol);
                } else {
                    getView().setEnable(true, i, rowDimCol);
                }
            }
        }
    }

    /**
     * Collects columns whose aggregate and summary display must be locked: dimension, relation
     * dimension, text, date and enum columns. Data and measure columns join them when a mapped
     * Metric member lacks aggregation or is not currency, nonmonetary or rate typed. A column can
     * be added once per Metric mapping, so keys may repeat.
     */
    private List<String> getDisableAggKeys() {
        List<String> rowCols = new ArrayList<>(16);

        ColumnList columnListFromParam = getColumnListFromParam();
        List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        for (BaseColumn baseColumn : baseColumns) {
            if (baseColumn instanceof DimensionColumn || baseColumn instanceof RelationDimensionColumn
                    || baseColumn instanceof TextColumn || baseColumn instanceof DateColumn
                    || baseColumn instanceof EnumColumn) {
                String key = baseColumn.getKey();
                rowCols.add(key);
            }

            // 对于不可聚合和汇总的指标列也需要禁用聚合
            if (baseColumn instanceof DimensionDataColumn || baseColumn instanceof MeasureColumn) {
                List<DataMapDimension> dataMapDimensions = baseColumn instanceof DimensionDataColumn ? ((DimensionDataColumn) baseColumn).getDataMapDimensions() : ((MeasureColumn) baseColumn).getDataMapDimensions();
                for (DataMapDimension dataMapDimension : dataMapDimensions) {
                    if ("Metric".equals(dataMapDimension.getDimNum())) {
                        Long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                        Member metric = modelCacheHelper.getMember("Metric", null, dimensionRememberId);
                        // A metric missing from the model cache does not lock the column.
                        if (metric == null) continue;

                        String datatype = metric.getDatatype();
                        boolean hasAgg = metric.hasAgg();
                        // Only an aggregatable metric of one of these three data types keeps
                        // aggregation editable.
                        if (hasAgg && (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype) || MetricDataTypeEnum.RATE.getIndex().equals(datatype))) {
                            continue;
                        }
                        String key = baseColumn.getKey();
                        rowCols.add(key);
                    }
                }
            }
        }
        return rowCols;
    }

    /**
     * Dimension columns and non-hidden row dimension columns only. Relation dimension columns are
     * not included.
     */
    private List<String> getDisableColKeys() {
        List<String> rowCols = new ArrayList<>(16);

        ColumnList columnListFromParam = getColumnListFromParam();
        List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
        for (BaseColumn baseColumn : baseColumns) {
            if (baseColumn instanceof DimensionColumn) {
                String key = baseColumn.getKey();
                rowCols.add(key);
            } else if (baseColumn instanceof RowDimensionColumn) {
                RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
                // 只收集非隐藏的行维度
                if (!rowDimensionColumn.getHide()) {
                    String key = baseColumn.getKey();
                    rowCols.add(key);
                }
            }
        }
        return rowCols;
    }

    /**
     * 拥有审计追踪维度的列的key集合
     */
    private Set<String> getHasAuditDimColKeys() {
        Set<String> result = new HashSet<>(16);
        List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
        for (BaseColumn baseColumn : baseColumns) {
            if (baseColumn instanceof CalculateColumn || baseColumn instanceof MeasureColumn
                    || baseColumn instanceof DimensionDataColumn) {
                result.add(baseColumn.getKey());
            }
        }
        return result;
    }

    private List<String> getRowDimCols() {
        List<String> rowCols = new ArrayList<>(16);

        ColumnList columnListFromParam = getColumnListFromParam();
        List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
        for (BaseColumn baseColumn : baseColumns) {
            if (baseColumn instanceof DimensionColumn || baseColumn instanceof RelationDimensionColumn
                    || baseColumn instanceof RowDimensionColumn) {
                String key = baseColumn.getKey();
                rowCols.add(key);
            }
        }
        return rowCols;
    }

    /**
     * 初始化数据
     */
    private void initPageData() {
        // 初始化缓存数据
        initCacheInfo();
        initTemplateInfo();

    }

    private Map<String, String> getHidePanelAuditTrail() {
        List<Map<String, String>> hideDimList = getHideDimList();
        for (Map<String, String> map : hideDimList) {
            String dimensionNumber = map.get("dimensionNumber");
            if (StringUtils.equals(dimensionNumber, SysDimensionEnum.AuditTrail.getNumber())) {
                return map;
            }
        }
        return null;
    }


    private Map<String, String> getRowPanelAuditTrail() {
        List<Map<String, String>> rowDimList = getRowDimList();
        for (Map<String, String> map : rowDimList) {
            String dimensionNumber = map.get("dimensionNumber");
            if (StringUtils.equals(dimensionNumber, SysDimensionEnum.AuditTrail.getNumber())) {
                return map;
            }
        }
        return null;
    }

    private boolean auditTrailIsInRowPanel() {
        Map<String, String> map = getRowPanelAuditTrail();
        return map != null && map.size() > 0;
    }

    private void setAuditTrailValue(Long leafMemberId, Long nonLeafMemberId, Long splitProportionMemberId) {
        getModel().setValue("leaf_audittrail", leafMemberId);
        getModel().setValue("non_leaf_audittrail", nonLeafMemberId);
        getModel().setValue("split_audittrail", splitProportionMemberId);
    }

    private void setCurrentColAuditTrailValue(Long auditTrailMemId, String memberName) {
        getModel().setValue("audittrailid", auditTrailMemId);
        Control control = getControl("label_audittrail_value");
        if (control != null) {
            ((Label) control).setText(memberName);
        }
    }

    private List<Map<String, String>> getHideDimList() {
        List<Map<String, String>> result = new ArrayList<>(16);
        Object hideDims = getView().getFormShowParameter().getCustomParam("hideDims");
        if (hideDims == null) {
            return result;
        }
        if (hideDims instanceof List) {
            result = (List) hideDims;
        }
        return result;
    }

    private List<Map<String, String>> getRowDimList() {
        List<Map<String, String>> result = new ArrayList<>(16);
        Object rowDims = getView().getFormShowParameter().getCustomParam("rowDims");
        if (rowDims == null) {
            return result;
        }
        if (rowDims instanceof List) {
            result = (List) rowDims;
        }
        return result;
    }

    private void initCacheInfo() {
        initCacheColCfgMap();
        initCacheDimCfgMap();
        initCacheTableCfgMap();
        initCacheDataInitCfg();
    }

    private void initCacheTableCfgMap() {
        ApplyTemplateTableCfgEntity tableCfgEntity =
                ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(getTemplateId());
        // The template is expected to have a table config. Its name is cached only when dimension
        // range records exist for it; otherwise an empty name is stored.
        String tableName = tableCfgEntity.getTablename();
        boolean hasDimRangeRecords = ApplyTemplateDimRangeService.getInstance().isHasDimRangeRecords(tableName);
        if (hasDimRangeRecords) {
            cacheCurrentDimTableName(tableName);
        } else {
            cacheCurrentDimTableName("");
        }
    }

    private void initCacheDataInitCfg() {
        List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
        // Keys must be unique among dimension data columns, or toMap throws IllegalStateException.
        // Example label: group title "Sales" and title "Q1" give "Sales-Q1"; with no group title
        // it is just "Q1".
        Map<String, String> maps = baseColumns.stream()
                .filter(s -> s instanceof DimensionDataColumn).collect(Collectors.toMap(BaseColumn::getKey, x -> {
            String groupTitle = x.getGrouptitle();
            if (StringUtils.isNotEmpty(groupTitle)) {
                return groupTitle + "-" + x.getTitle();
            }
            return x.getTitle();
        }));
        MulComboEdit mulComboEdit = (MulComboEdit) getControl(MULINITDATACOLUMN);
        // Item order follows HashMap iteration, not column order. With no dimension data columns
        // the combo items are left unchanged.
        if (!maps.isEmpty()) {
            List<ComboItem> items = new ArrayList<>(maps.size());
            for (Map.Entry<String, String> stringStringEntry : maps.entrySet()) {
                ComboItem item = new ComboItem(new LocaleString(stringStringEntry.getValue()), stringStringEntry.getKey());
                items.add(item);
            }
            mulComboEdit.setComboItems(items);
        }
        //需要回显数据
        ApplyTemplateDataInitCfgEntity cfgEntity = ApplyTemplateDimCfgService.getInstance().getApplyTemplateDataInitCfgEntity(getTemplateId());
        if (cfgEntity != null) {
            Set<Long> dimIds = cfgEntity.getDimIds();
            // Each saved dimension id is cached and its panel checkbox is checked and redrawn. The
            // control key is the prefix followed by the id.
            for (Long dimid : dimIds) {
                cacheSelectedDataInitPanelDimId(dimid);
                getModel().setValue(getPanelDimIdPrefix("flexpanel_init_dim") + dimid, true);
                getView().updateView(getPanelDimIdPrefix("flexpanel_init_dim") + dimid);
            }
            Set<String> columnKeys = cfgEntity.getColumnKeys();
            if (!columnKeys.isEmpty()) {
                // The multi-select value is the saved keys joined by commas, in Set iteration
                // order.
                getModel().setValue(MULINITDATACOLUMN, String.join(",", columnKeys));
            }
        }
    }

    private void initCacheColCfgMap() {
        Map<String, Object> colCfgMap = new HashMap<>(16);
        List<ApplyTemplateColCfgEntity> colCfgEntities = getColCfg(null);

        // 按页签缓存拆分比例用途的审计追踪成员
        for (FormTypeEnum formTypeEnum : FormTypeEnum.values()) {
            for (ApplyTemplateColCfgEntity entity : colCfgEntities) {
                List<ApplyTemplateAtCfgEntity> atCfgEntities = entity.getAtCfgEntities();
                for (ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities) {
                    if (StringUtils.equals(atCfgEntity.getAuditTrailUse(), AuditTrailUseEnum.SPLIT_PROPORTION.getCode())) {
                        getPageCache().put("currentTab" + formTypeEnum.getCode(), atCfgEntity.getAuditTrailMemId() + "");
                    }
                }
            }
        }

        // Saved configs are grouped by form type, and configs whose column key is no longer in the
        // template are dropped. The grouped map is cached as JSON under cache_col_cfg_key, and the
        // apply tab entry is rebuilt from it.
        if (CollectionUtils.isNotEmpty(colCfgEntities)) {
            // 以前配置过，取出配置数据
            for (ApplyTemplateColCfgEntity colCfgEntity : colCfgEntities) {
                if (!isTemplateCol(colCfgEntity.getColkey())) {
                    continue;
                }
                List<ApplyTemplateColCfgEntity> temp = (List) colCfgMap.computeIfAbsent(colCfgEntity.getFormtype(), t -> new ArrayList<>(16));
                temp.add(colCfgEntity);
            }

            getPageCache().put("cache_col_cfg_key", SerializationUtils.toJsonString(colCfgMap));

            // 刷新
            refreshColCfgEntry(FormTypeEnum.APPLY);
        } else {
            // 以前从未配置过，初始化默认配置
            createInitColCfgCache(colCfgMap);
        }
    }

    /**
     * A null form type returns every saved config. Otherwise only configs of that type are
     * returned, or a new empty list when there are none, so callers never receive null.
     */
    private List<ApplyTemplateColCfgEntity> getColCfg(FormTypeEnum formTypeEnum) {
        List<ApplyTemplateColCfgEntity> colCfgEntities = new ArrayList<>(16);
        Map<String, Object> cfgMap = queryTemplateCfg();
        Object colCfg = cfgMap.get("colCfg");
        if (colCfg != null) {
            colCfgEntities = (List) colCfg;
        }
        if (formTypeEnum == null) {
            return colCfgEntities;
        }
        Map<String, List<ApplyTemplateColCfgEntity>> map = new HashMap<>(16);
        for (ApplyTemplateColCfgEntity colCfgEntity : colCfgEntities) {
            String formtype = colCfgEntity.getFormtype();
            List<ApplyTemplateColCfgEntity> cfgEntities = map.computeIfAbsent(formtype, t -> new ArrayList<>(16));
            cfgEntities.add(colCfgEntity);
        }
        colCfgEntities = map.get(formTypeEnum.getCode());
        if (colCfgEntities == null) {
            return new ArrayList<>(16);
        }

        return colCfgEntities;
    }

    /**
     * Matches by key against the current template columns. The column list is rebuilt on every
     * call.
     */
    private boolean isTemplateCol(String colKey) {
        List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
        for (BaseColumn baseColumn : baseColumns) {
            if (StringUtils.equals(baseColumn.getKey(), colKey)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Drives the apply-template configuration page. On open it loads the saved column, dimension,
 * table and data-initialisation settings into the page cache and the entry grids. It then keeps
 * that cache in step as users tick column properties, pick panel dimensions, choose audit trail
 * members and edit the business plan entry. Column settings live in the page cache under
 * "cache_col_cfg_key" as JSON keyed by form type code, and each tab switch redraws the
 * "entryentity_apply" checkboxes from that map through refreshColCfgEntry. Every property change
 * passes through a fixed chain of handlers in propertyChanged, and each handler filters on the
 * property name. Saving checks the cached settings and then writes column settings, dimension
 * settings, a rebuilt dimension-range table and data-initialisation settings inside one
 * transaction, while import, export and row deletion work on the business plan entry and refuse to
 * remove member ranges that bill rows in the template's data table still fall into.
 */
package kd.epm.eb.formplugin.applytemplate.config;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateTableCfgService;
import kd.epm.eb.common.applyTemplate.constants.AuditTrailUseEnum;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDataInitCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.DimRangeImportTemplate;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.applyTemplate.helper.TableHelper;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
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
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 申报模板参数配置
 *
 * Plugin of the apply-template configuration form.
 * Form plugin for the apply template configuration. It adds, enables, disables and deletes rows of
 * the business plan entry. Deleting a row is refused while bill data in the template's table still
 * falls inside that row's member range.
 * Form plugin for the template configuration page. It narrows the audit trail F7 lists, refreshes
 * the column configuration entry when the tab changes, and runs the property change handlers in a
 * fixed order.
 * Configuration page for apply templates: it keeps per-tab column settings, dimension panel
 * selections and audit trail values in the page cache and validates them against the template.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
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

    // Order matters: the audit trail panel is hidden first, then the caches, panels and header
    // fields are filled, and only then are the enablement rules applied, because setEnable reads
    // checkbox values that the cache loading has just written into the column grid.
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setVisible();
        initPageData();
        setEnable();
    }

    // Runs the four enablement passes in a fixed order. Later passes can lock cells that the first
    // pass unlocked on non-apply tabs, for example the aggregate row of a dimension column, so the
    // last pass to touch a cell decides its final state.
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
            // The formula list relies on && binding tighter than ||: a NumberColumn counts when
            // isIsFormula is true, and a DimensionDataColumn counts when its formula text is
            // non-empty. Unlike the model-pull list it has no "h" key-prefix test. Merging the two
            // lists means both kinds of column lose their write checkbox in the loop below.
            dimensionDataColKeys.addAll(numberColKeys);
        }

        // An empty merged list leaves the grid untouched.
        if (dimensionDataColKeys.size() > 0) {
            //设置可写属性不可编辑
            for (String colKey : dimensionDataColKeys) {
                // Walking every property row only to act on one index has the same effect as
                // locking row WRITE.getRowIndex() - 1 directly. ColCfgPropEnum row indexes are
                // 1-based and grid rows are 0-based, which is why one is subtracted.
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

        // Model-pull measure columns may not be written. Their write box is cleared and locked.
        // Each other edit-type box is then checked, leaving out the aggregate and summary-display
        // rows, and if none is ticked the column falls back to read-only, so it still carries an
        // edit type.
        if (modelDataColKeys.size() > 0) {
            for (String colKey : modelDataColKeys) {
                boolean hasVal = false;
                for (int i = 0; i < ColCfgPropEnum.values().length; i++) {
                    if (i == ColCfgPropEnum.WRITE.getRowIndex() - 1) {
                        getView().setEnable(false, i, colKey);
                        getModel().setValue(colKey, false, i);
                    } else if (i != ColCfgPropEnum.AGGREGATE.getRowIndex() - 1 && i != ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1
                            && (Boolean) getModel().getValue(colKey, i)) {
                        hasVal = true;
                    }
                }
                //如果都未选择，默认只读
                if (!hasVal) {
                    // The read-only row is addressed the same way, with its 1-based enum index
                    // minus one.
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
        // Both the aggregate row and the summary-display row are locked for these keys, but only
        // the aggregate row is set to false below. The summary-display box keeps whatever value it
        // had.
        getView().setEnable(false, index, disableAggKeys.toArray(new String[0]));
        getView().setEnable(false, ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1, disableAggKeys.toArray(new String[0]));
        for (String disableAggKey : disableAggKeys) {
            getModel().setValue(disableAggKey, false, index);
        }
    }

    private void setVisible() {
        // The panel stays hidden until tabSelected shows it on a non-apply tab or a column is
        // chosen in the combo.
        getView().setVisible(false, new String[]{"audittrailpanel"});
    }

    // On the apply tab every property row is locked for dimension columns, visible row-dimension
    // columns and hidden row-dimension columns. On any other tab the same cells are unlocked
    // again, because the grid is shared by all tabs.
    private void setColCfgDisEnable() {
        // 申报页签下禁用维度列、非隐藏行维度列及隐藏行维度列的配置，其他页签启用
        FormTypeEnum currentTabType;

        List<String> disableColKeys = getDisableColKeys();
        for (int i = 0; i < ColCfgPropEnum.values().length; i++) {
            for (String rowDimCol : disableColKeys) {
                // The tab type does not change inside these loops, so reading it per cell gives
                // the same answer as reading it once.
                currentTabType = getCurrentTabType();
                if (FormTypeEnum.APPLY == currentTabType) {
                    getView().setEnable(false, i, rowDimCol);
                } else {
                    getView().setEnable(true, i, rowDimCol);
                }
            }
        }

        // Hidden row dimensions are collected here because getDisableColKeys returns only the
        // visible ones. Together the two passes cover every row-dimension column.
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

    // Collects the columns that may not be aggregated. These are all dimension, relation
    // dimension, text, date and enum columns. Dimension-data and measure columns are added as well
    // unless their Metric mapping is an aggregating metric of currency, non-monetary or rate data
    // type.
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
                    // A column mapped to several Metric members can be added more than once. The
                    // only caller uses the keys to lock and clear cells, so repeats have no extra
                    // effect.
                    if ("Metric".equals(dataMapDimension.getDimNum())) {
                        Long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                        // The member is looked up with a null view id. A missing member skips that
                        // mapping instead of disabling the column.
                        Member metric = modelCacheHelper.getMember("Metric", null, dimensionRememberId);
                        if (metric == null) continue;

                        String datatype = metric.getDatatype();
                        boolean hasAgg = metric.hasAgg();
                        // For example, an aggregating currency metric keeps the column
                        // aggregatable. A non-aggregating metric, or a metric of any other data
                        // type, puts the column on the list.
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

    // Returns the keys of dimension columns and visible row-dimension columns. Relation dimension
    // columns are not included here, unlike in getRowDimCols.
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
        // Calculate, measure and dimension-data columns are the kinds that can carry an audit
        // trail mapping. checkColCfgMustIn uses this set to decide which write columns need
        // adjustment members.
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

    // Returns the keys of dimension, relation dimension and row-dimension columns.
    // createInitColCfgCache gives these columns the write edit type by default and every other
    // column read-only.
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
        // The header fields are filled after the caches, so a missing template leaves the grids
        // loaded but the header blank.
        initTemplateInfo();

    }

    // Returns the hidden-dimension entry whose dimensionNumber is the audit trail dimension, or
    // null. setAuditTrailPropChange uses its memberId and name to fix the audit trail of write
    // columns.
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


    // Runs the same search over the row-dimension list passed in the show parameter.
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

    // True when the audit trail dimension sits on the row panel. checkColCfgMustIn then exempts
    // write columns from the adjustment-member check.
    private boolean auditTrailIsInRowPanel() {
        Map<String, String> map = getRowPanelAuditTrail();
        return map != null && map.size() > 0;
    }

    // Writes the three audit trail F7 fields together. Passing nulls clears all of them.
    private void setAuditTrailValue(Long leafMemberId, Long nonLeafMemberId, Long splitProportionMemberId) {
        getModel().setValue("leaf_audittrail", leafMemberId);
        getModel().setValue("non_leaf_audittrail", nonLeafMemberId);
        getModel().setValue("split_audittrail", splitProportionMemberId);
    }

    // audittrailid holds the selected column's own audit trail member id, which beforeF7Select
    // reads to narrow the leaf and non-leaf lists. The label shows the member name when that
    // control exists on the form.
    private void setCurrentColAuditTrailValue(Long auditTrailMemId, String memberName) {
        getModel().setValue("audittrailid", auditTrailMemId);
        Control control = getControl("label_audittrail_value");
        if (control != null) {
            ((Label) control).setText(memberName);
        }
    }

    // Reads the hideDims custom parameter. A missing or non-list value yields a new empty list.
    // Otherwise the parameter object itself is returned, not a copy.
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

    // Same handling for the rowDims custom parameter.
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

    // Column settings are cached first. Panel dimensions come next, and that step also builds the
    // business plan entry fields. The table name and the data-initialisation choices follow.
    private void initCacheInfo() {
        initCacheColCfgMap();
        initCacheDimCfgMap();
        initCacheTableCfgMap();
        initCacheDataInitCfg();
    }

    // The table name is cached only when the dimension-range service reports records for it, and
    // an empty string is cached otherwise. saveTableCfg later drops the table under this cached
    // name before it creates a new one.
    private void initCacheTableCfgMap() {
        ApplyTemplateTableCfgEntity tableCfgEntity =
                ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(getTemplateId());
        String tableName = tableCfgEntity.getTablename();
        boolean hasDimRangeRecords = ApplyTemplateDimRangeService.getInstance().isHasDimRangeRecords(tableName);
        if (hasDimRangeRecords) {
            cacheCurrentDimTableName(tableName);
        } else {
            cacheCurrentDimTableName("");
        }
    }

    // Builds one multi-select item per dimension-data column. The caption is "group-title" when a
    // group title exists, so group "Cost" and title "Q1" give "Cost-Q1". Collectors.toMap throws
    // IllegalStateException on a repeated key, and the HashMap result does not keep column order.
    private void initCacheDataInitCfg() {
        List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
        Map<String, String> maps = baseColumns.stream()
                .filter(s -> s instanceof DimensionDataColumn).collect(Collectors.toMap(BaseColumn::getKey, x -> {
            String groupTitle = x.getGrouptitle();
            if (StringUtils.isNotEmpty(groupTitle)) {
                return groupTitle + "-" + x.getTitle();
            }
            return x.getTitle();
        }));
        MulComboEdit mulComboEdit = (MulComboEdit) getControl(MULINITDATACOLUMN);
        // When there are no dimension-data columns, the combo keeps its designed items.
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
        // Restores the saved choices. Each dimension id is cached again and its panel checkbox
        // ticked. Column keys are joined with commas, which is the format saveDataInitConfig
        // splits again.
        if (cfgEntity != null) {
            Set<Long> dimIds = cfgEntity.getDimIds();
            for (Long dimid : dimIds) {
                cacheSelectedDataInitPanelDimId(dimid);
                // A panel checkbox key is the panel prefix followed by the dimension id.
                getModel().setValue(getPanelDimIdPrefix("flexpanel_init_dim") + dimid, true);
                getView().updateView(getPanelDimIdPrefix("flexpanel_init_dim") + dimid);
            }
            Set<String> columnKeys = cfgEntity.getColumnKeys();
            if (!columnKeys.isEmpty()) {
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

        if (CollectionUtils.isNotEmpty(colCfgEntities)) {
            // 以前配置过，取出配置数据
            for (ApplyTemplateColCfgEntity colCfgEntity : colCfgEntities) {
                // Saved rows for columns that are no longer in the template are dropped, so stale
                // keys never reach the cache or the later size check.
                if (!isTemplateCol(colCfgEntity.getColkey())) {
                    continue;
                }
                // Groups rows by form type code, the same layout that getCacheColCfg reads back. A
                // form type with no saved rows gets no entry, so later lookups for it return an
                // empty list.
                List<ApplyTemplateColCfgEntity> temp = (List) colCfgMap.computeIfAbsent(colCfgEntity.getFormtype(), t -> new ArrayList<>(16));
                temp.add(colCfgEntity);
            }

            // Stored as JSON because the page cache holds strings. Readers convert each map back
            // into an ApplyTemplateColCfgEntity.
            getPageCache().put("cache_col_cfg_key", SerializationUtils.toJsonString(colCfgMap));

            // 刷新
            refreshColCfgEntry(FormTypeEnum.APPLY);
        } else {
            // 以前从未配置过，初始化默认配置
            createInitColCfgCache(colCfgMap);
        }
    }

    // Each call runs queryTemplateCfg, which loads dimension, column and table settings from the
    // services. A null form type returns every saved row. Otherwise only rows whose formtype
    // equals that type's code are returned, or a new empty list.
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

    // Does a linear scan of the template's columns by key. It is used to keep saved settings only
    // for columns the template still has.
    private boolean isTemplateCol(String colKey) {
        List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
        for (BaseColumn baseColumn : baseColumns) {
            if (StringUtils.equals(baseColumn.getKey(), colKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 为每种表单类型生成默认列配置并写入页面缓存
     */
    private void createInitColCfgCache(Map<String, Object> colCfgMap) {
        // Builds one entity per template column for each form type, so every type starts with the
        // same defaults. The defaults are audit member 0 with an empty number, write for
        // row-dimension columns and read-only for all other columns.
        List<String> rowDimCols = getRowDimCols();
        for (FormTypeEnum value : FormTypeEnum.values()) {
            // Columns are read again for each form type, so every type gets its own entity
            // objects.
            ColumnList columnListFromParam = getColumnListFromParam();
            List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
            List<ApplyTemplateColCfgEntity> applyTemplateColCfgEntities = new ArrayList<>(16);
            for (BaseColumn baseColumn : baseColumns) {
                ApplyTemplateColCfgEntity applyTemplateColCfgEntity = new ApplyTemplateColCfgEntity();
                applyTemplateColCfgEntity.setApplytemplateid(getTemplateId());
                applyTemplateColCfgEntity.setApplytemplatenumber(getTemplateNumber());
                applyTemplateColCfgEntity.setColkey(baseColumn.getKey());
                applyTemplateColCfgEntity.setAudittrailmemid(0L);
                applyTemplateColCfgEntity.setAudittrailmemnum("");
                // 行维度列默认可编辑，其余列只读
                if (rowDimCols.contains(baseColumn.getKey())) {
                    applyTemplateColCfgEntity.setEdittype(ColCfgPropEnum.WRITE.getValue());
                } else {
                    applyTemplateColCfgEntity.setEdittype(ColCfgPropEnum.READONLY.getValue());
                }
                applyTemplateColCfgEntity.setFormtype(value.getCode());
                applyTemplateColCfgEntity.setCreator(getUserId());
                // The create and modify dates come from the server time service and are stored as
                // java.sql.Date.
                applyTemplateColCfgEntity.setCreatedate(new Date(TimeServiceHelper.now().getTime()));
                applyTemplateColCfgEntity.setModifier(getUserId());
                applyTemplateColCfgEntity.setModifydate(new Date(TimeServiceHelper.now().getTime()));
                applyTemplateColCfgEntities.add(applyTemplateColCfgEntity);
            }
            colCfgMap.put(value.getCode(), applyTemplateColCfgEntities);
        }
        // The caller's map is filled and also written to the page cache, under the same key used
        // for saved settings.
        getPageCache().put("cache_col_cfg_key", SerializationUtils.toJsonString(colCfgMap));
    }

    // Replaces one form type's list in the cached map and rewrites the whole JSON. An empty list
    // or a null type changes nothing, so a type's list cannot be cleared this way.
    private void cacheColCfgMap(FormTypeEnum formTypeEnum, List<ApplyTemplateColCfgEntity> colCfgEntities) {
        if (!CollectionUtils.isEmpty(colCfgEntities) && formTypeEnum != null) {
            Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
            cacheColCfg.put(formTypeEnum.getCode(), colCfgEntities);
            getPageCache().put("cache_col_cfg_key", SerializationUtils.toJsonString(cacheColCfg));
        }
    }

    // Deserialises the whole cache on each call and converts only the requested type's maps with
    // the shared ObjectMapper. The entities returned are new objects, so changes to them take
    // effect only after cacheColCfgMap writes them back.
    private List<ApplyTemplateColCfgEntity> getCacheColCfgByFormType(FormTypeEnum formTypeEnum) {
        if (formTypeEnum == null) {
            return new ArrayList<>(0);
        }
        String colCfgMapStr = getPageCache().get("cache_col_cfg_key");
        if (StringUtils.isEmpty(colCfgMapStr)) {
            return new ArrayList<>(0);
        }
        Map<String, List<HashMap<String, String>>> result = (Map) SerializationUtils.fromJsonString(colCfgMapStr,
                HashMap.class);
        List<HashMap<String, String>> applyTemplateColCfgEntities = result.get(formTypeEnum.getCode());
        if (CollectionUtils.isEmpty(applyTemplateColCfgEntities)) {
            return new ArrayList<>(0);
        }
        return applyTemplateColCfgEntities.stream()
                .map(entity -> SerializationUtils.getObjectMapper2()
                        .convertValue(entity, ApplyTemplateColCfgEntity.class))
                .collect(Collectors.toList());
    }

    // Converts every form type's list the same way. The result is a new map, so a caller that
    // changes entities must write them back through cacheColCfgMap.
    private Map<String, List<ApplyTemplateColCfgEntity>> getCacheColCfg() {
        Map<String, List<ApplyTemplateColCfgEntity>> result = new HashMap<>(16);
        String colCfgMapStr = getPageCache().get("cache_col_cfg_key");
        if (StringUtils.isEmpty(colCfgMapStr)) {
            return result;
        }
        Map<String, List<HashMap<String, String>>> cache = (Map) SerializationUtils.fromJsonString(colCfgMapStr,
                HashMap.class);
        for (Map.Entry<String, List<HashMap<String, String>>> entry : cache.entrySet()) {
            String key = entry.getKey();
            List<HashMap<String, String>> value = entry.getValue();
            List<ApplyTemplateColCfgEntity> collect = value.stream()
                    .map(entity -> SerializationUtils.getObjectMapper2()
                            .convertValue(entity, ApplyTemplateColCfgEntity.class))
                    .collect(Collectors.toList());
            result.put(key, collect);
        }
        return result;
    }

    /**
     * 根据已保存的维度配置勾选面板中的维度
     */
    private void initCacheDimCfgMap() {
        // Each saved dimension with a known use type is cached again and its checkbox in that use
        // type's panel ticked. Unknown use types are skipped.
        Map<String, Object> allCfgMap = queryTemplateCfg();
        Object dimCfg = allCfgMap.get("dimCfg");
        if (dimCfg != null) {
            List<ApplyTemplateDimCfgEntity> dimCfgEntities = (List) dimCfg;
            if (CollectionUtils.isNotEmpty(dimCfgEntities)) {
                for (ApplyTemplateDimCfgEntity dimCfgEntity : dimCfgEntities) {
                    Long dimid = dimCfgEntity.getDimid();
                    String usetype = dimCfgEntity.getUsetype();
                    DimUseTypeEnum dimUseTypeEnum = DimUseTypeEnum.getUseTypByValue(usetype);
                    if (dimUseTypeEnum != null) {
                        cacheSelectedPanelDimId(dimid, dimUseTypeEnum);
                        getModel().setValue(getPanelDimIdPrefix(dimUseTypeEnum.getPanelKey()) + dimid, Boolean.TRUE);
                        getView().updateView(getPanelDimIdPrefix(dimUseTypeEnum.getPanelKey()) + dimid);
                    }
                }
                // Entry fields are rebuilt once, after every saved dimension has been cached, and
                // only when saved settings exist.
                dynamicCreateEntryField();
            }
        }
    }

    /**
     * 加载业务表单维度范围分录，按业务表单排序
     */
    private void initBusinessPlanEntry() {
        // Rows are loaded only into an empty grid, so selecting the business plan tab again does
        // not duplicate them.
        int entryRowCount = getModel().getEntryRowCount("entryentity_businessplan");
        if (entryRowCount != 0) {
            return;
        }
        List<Map<String, Object>> dimRangeRecords = ApplyTemplateDimRangeService.getInstance()
                .getDimRangeRecords(getTemplateId(), null);
        // With no saved records the grid is only refreshed.
        if (dimRangeRecords.size() == 0) {
            getView().updateView("entryentity_businessplan");
            return;
        }
        ColumnList columnList = getColumnListFromParam();
        List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
        // Maps each business table key to its sort value. A repeated tab key would make toMap
        // throw.
        Map<String, Integer> bizTableConfigSortMap = bizTableConfigList.stream()
                .collect(Collectors.toMap(BizTableConfig::getTabKey, BizTableConfig::getSort));
        // 未关联业务表单的排在后面，关联多个业务表单的排在单个之后
        Comparator<Map<String, Object>> comparator = Comparator.comparing((Map<String, Object> map) -> {
            // The sort key of a row is the sum of the sorts of the tables it lists. With sorts A=1
            // and B=2, "A" gives 1, "B" gives 2 and "A,B" gives 3+100=103. A row whose sorts sum
            // to 0 gets 10000, which places it after the others.
            String orDefault = (String) map.getOrDefault(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey(), "");
            String[] businessPlanSheetStrArray = StringUtils.split(orDefault, ",");
            List<Integer> sorts = new ArrayList<>(16);
            for (String businessPlanSheet : businessPlanSheetStrArray) {
                Integer sort = bizTableConfigSortMap.get(businessPlanSheet);
                sorts.add(sort);
            }
            int sum = sorts.stream().reduce(0, Integer::sum);
            sum = sum == 0 ? sum + 10000 : sum;
            return sorts.size() > 1 ? sum + 100 : sum;
        }, Comparator.<Integer>nullsLast(Comparator.naturalOrder()));
        // Sorts the list returned by the service in place.
        Collections.sort(dimRangeRecords, comparator);
        for (Map<String, Object> dimRangeRecord : dimRangeRecords) {
            // Each row is created inside beginInit/endInit, while its values are set afterwards.
            // tabSelected raises the isTabSelected flag before calling this method, and
            // updateDimRangeModifyDate checks that flag, so the loaded modify dates and modifiers
            // are kept.
            getModel().beginInit();
            int newEntryRow = getModel().createNewEntryRow("entryentity_businessplan");
            getModel().endInit();
            dimRangeRecord.forEach((key, value) -> {
                // Only keys of entry fields are copied. Any other key in the record is ignored.
                if (key.startsWith("entryentity_businessplan")) {
                    if (key.endsWith("modifydate")) {
                        // The stored modify date text is reformatted before it is set on the row.
                        getModel().setValue(key, DateTimeUtils.formatFromStr(value.toString()), newEntryRow);
                    } else if (key.endsWith("_name")) {
                        // 多选基础资料以逗号分隔的id保存
                        String[] baseDataStringArray = StringUtils.split(value.toString(), ",");
                        // _name fields are multi-select base data stored as comma-separated ids,
                        // so "11,12" becomes [11L, 12L]. A non-numeric part throws
                        // NumberFormatException.
                        Long[] idArray = new Long[baseDataStringArray.length];
                        for (int i = 0; i < baseDataStringArray.length; i++) {
                            idArray[i] = Long.parseLong(baseDataStringArray[i]);
                        }
                        getModel().setValue(key, idArray, newEntryRow);
                    } else {
                        getModel().setValue(key, value, newEntryRow);
                    }
                }
            });
        }
        getView().updateView("entryentity_businessplan");
    }

    // Copies the template's number, its name and its model's name into the header fields. Nothing
    // is set when the template record cannot be loaded.
    private void initTemplateInfo() {
        DynamicObject templateObj = getTemplateObj();
        if (templateObj != null) {
            String name = templateObj.getString("name");
            String number = templateObj.getString("number");
            DynamicObject model = templateObj.getDynamicObject("model");
            String modelName = model.getString("name");
            getModel().setValue("templatenumber", number);
            getModel().setValue("templatename", name);
            getModel().setValue("modelname", modelName);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Both tab controls report to tabSelected, which tells them apart by tab key. The three
        // audit trail fields get their F7 filters from beforeF7Select, the column grid reports
        // cell clicks, and the business plan grid reports row clicks.
        addItemClickListeners("toolbarap");
        super.registerListener(e);
        Tab tabPage = this.getControl("tab_billtype");
        tabPage.addTabSelectListener(this);

        // 对tab列表字段切换签监听
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
        addF7SelectListener(this, new String[]{"leaf_audittrail", "non_leaf_audittrail", "split_audittrail"});

        // 申报展示列维度参照行点击时间监听
        EntryGrid colGrid = this.getControl("entryentity_apply");
        colGrid.addCellClickListener(this);

        // 业务表单dim范围维度参照行点击时间监听
        EntryGrid entryGrid = this.getControl("entryentity_businessplan");
        entryGrid.addRowClickListener(this);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The existence query runs for every toolbar click, exit included. Exit is never
        // cancelled, so the page can be closed even after the template is gone. Every other item
        // is cancelled, and templateIsExit shows a tip.
        boolean b = templateIsExit();
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, "btn_exit")) {
            return;
        }
        if (!b) {
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // super runs first. Operation keys are the toolbar button keys, and any key not listed
        // here is left to the base class.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "btn_addrow":
                handleAddRowClick(args);
                break;
            case "btn_delrow":
                handleDelRowClick(args);
                break;
            case "btn_save":
                handleSaveClick(args);
                break;
            case "btn_enable":
                handleEnableClick(args);
                break;
            case "btn_disable":
                handleDisableClick(args);
                break;
            case "btn_import":
                handleImportClick();
                break;
            case "btn_export":
                handleExportClick();
                break;
            default:
                break;
        }
    }

    /**
     * 保存/更新 配置
     */
    private void handleSaveClick(BeforeDoOperationEventArgs args) {
        // TX.required joins or opens a transaction, so the column, dimension, table and range
        // writes commit together, and markRollback undoes all of them on failure.
        try (TXHandle tx = TX.required()) {
            try {
                saveColCfg();

                // saveDimCfg also rebuilds the range table and writes the business plan rows when
                // that tab has been opened.
                saveDimCfg();

                // 需先保存完维度与单行数据范围的选择
                saveDataInitConfig();

                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ApplyTemplateCfgPlugin_0", "epm-eb-formplugin"));

                // The grid is refreshed so it shows the rows as saved.
                this.getView().updateView("entryentity_businessplan");
            } catch (KDBizException exception) {
                log.error(exception);
                tx.markRollback();
                this.getView().showTipNotification(exception.getMessage());
            } catch (Exception exception) {
                tx.markRollback();
                log.error(exception);
                throw new KDBizException(ResManager.loadResFormat("申报模板基础配置保存异常：%1。", "ApplyTemplateCfgPlugin_1", "epm-eb-formplugin", ThrowableHelper.toString(exception)));
            }
        }
    }

    // Only dimension name columns and the main budget info column are required, and every row must
    // have a non-empty value in each. Row numbers in the message are 1-based, so an empty first
    // row reports row 1.
    private void checkDimRangeMustIn(List<TableColumn> columnList) {
        int rowCount = getModel().getEntryRowCount("entryentity_businessplan");
        for (TableColumn column : columnList) {
            String key = column.getKey();
            String name = column.getName();
            if (!key.endsWith("_name") && !key.endsWith(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getKey())) {
                continue;
            }
            for (int i = 0; i < rowCount; i++) {
                Object value = getModel().getValue(column.getColKey(), i);
                String valueStr = value == null ? "" : value.toString();
                if (StringUtils.isEmpty(valueStr)) {
                    String desc = ResManager.loadResFormat("%1列第%2行是必填项。", "ApplyTemplateCfgPlugin_21", "epm-eb-formplugin", name, (i + 1));
                    throw new KDBizException(desc);
                }
            }
        }
    }

    /**
     * 缓存当前业务表单表格的表名
     */
    private void cacheCurrentDimTableName(String tableName) {
        // saveTableCfg reads this cached name, and initCacheTableCfgMap writes it on open.
        getPageCache().put("dimRangeTableName", tableName);
    }

    /**
     * 保存页面展示配置
     */
    private void saveColCfg() {
        // Validation runs before anything is written. The cached rows of every form type are then
        // saved together under the template id.
        checkColCfg();

        Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
        // An empty cache saves nothing and does not touch stored rows.
        if (cacheColCfg.size() > 0) {
            List<ApplyTemplateColCfgEntity> saveData = new ArrayList<>(16);
            for (List<ApplyTemplateColCfgEntity> value : cacheColCfg.values()) {
                saveData.addAll(value);
            }
            ApplyTemplateColCfgService.getInstance().saveColCfg(saveData, getTemplateId());
        }
    }

    // The structural check runs first and confirms the cached columns still match the template.
    // The per-column rules run after it.
    private void checkColCfg() {
        handleCheckCols();

        checkColCfgMustIn();
    }

    // Rebuilds the physical dimension-range table from the current entry layout. The previously
    // cached table is dropped and a new one is created from the column list, and its generated
    // name is saved with the table settings. Rows come back only because saveDimCfg writes the
    // grid into the new table right after this call.
    private ApplyTemplateTableCfgEntity saveTableCfg() {
        ApplyTemplateTableCfgEntity dimTableCfgEntity = createDimTableCfgEntity();
        List<TableColumn> dimRangeTableCols = createDimRangeTableCols();

        dimTableCfgEntity.setColumnList(dimRangeTableCols);
        dimTableCfgEntity.setColumnjson(SerializationUtils.toJsonString(dimRangeTableCols));

        // 重新创建表新字段，删除旧表
        String dimRangeTableName = getPageCache().get("dimRangeTableName");
        // The cached name is the empty string when initCacheTableCfgMap found no range records.
        TableHelper.dropTable(dimRangeTableName);
        String table = TableHelper.createTable(dimRangeTableCols);
        dimTableCfgEntity.setTablename(table);

        // The saved config id is set on the entity so that the business plan dimension settings
        // can be linked to this table.
        Long tableCfgId = ApplyTemplateTableCfgService.getInstance().saveTableCfg(dimTableCfgEntity, getTemplateId());
        dimTableCfgEntity.setId(tableCfgId);
        return dimTableCfgEntity;
    }
    // Saves statistics dimensions on every save. Business plan dimensions, the table structure and
    // the range rows are saved only when the business plan tab has been opened.
    private void saveDimCfg() {
        List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
        List<ApplyTemplateDimCfgEntity> statisticsDims = dimCfgList.stream()
                .filter(t -> StringUtils.equals(t.getUsetype(), DimUseTypeEnum.STATISTICS.getValue()))
                .collect(Collectors.toList());
        // A statistics dimension needs at least one cached column, in any form type, with a
        // non-empty aggregate setting. Otherwise saving stops with a business error.
        if (CollectionUtils.isNotEmpty(statisticsDims)) {
            Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
            boolean flag = true;
            for (Map.Entry<String, List<ApplyTemplateColCfgEntity>> entry : cacheColCfg.entrySet()) {
                List<ApplyTemplateColCfgEntity> value = entry.getValue();
                List<ApplyTemplateColCfgEntity> collect = value.stream()
                        .filter(t -> StringUtils.isNotEmpty(t.getAggregate()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                //存在分项统计维度时必须存在聚合属性列，请检查。
                throw new KDBizException(ResManager.loadKDString("存在分项统计维度时必须存在聚合属性列，请检查。", "ApplyTemplateCfgPlugin_2", "epm-eb-formplugin"));
            }
        }
        // Statistics dimensions are linked to table config id 0 and then replaced wholesale: the
        // stored rows of this use type are deleted before the new list is saved.
        ApplyTemplateDimCfgService.getInstance().createDimCfgEntityList(statisticsDims, 0L);

        //统计维度可以多次保存
        ApplyTemplateDimCfgService.getInstance().delete(getTemplateId(), DimUseTypeEnum.STATISTICS);
        ApplyTemplateDimCfgService.getInstance().save(statisticsDims);

        // tabSelected sets this flag when the business plan tab is opened. Without it the stored
        // table and range rows are left exactly as they are.
        String tabBusinessPlan = getPageCache().get("tabBusinessPlan");
        List<ApplyTemplateDimCfgEntity> businessPlanDims = dimCfgList.stream()
                .filter(t -> StringUtils.equals(t.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue()))
                .collect(Collectors.toList());
        if (StringUtils.equals("yes", tabBusinessPlan)) {

            //保存表结构配置
            ApplyTemplateTableCfgEntity tableCfgEntity = saveTableCfg();

            //保存分录配置
            ApplyTemplateDimCfgService.getInstance().createDimCfgEntityList(businessPlanDims, tableCfgEntity.getId());

            //业务关联维度可以多次保存
            ApplyTemplateDimCfgService.getInstance().delete(getTemplateId(), DimUseTypeEnum.BUSINESS_PLAN);
            ApplyTemplateDimCfgService.getInstance().save(businessPlanDims);

            //校验表体中的维度是否包含了列配置中的所有维度
            List<TableColumn> columnList = tableCfgEntity.getColumnList();
            // These checks run after the table has been rebuilt and the settings saved, but before
            // the range rows are written. A failure throws inside the caller's transaction, which
            // rolls everything back.
            checkDimRangeMustIn(columnList);
            //校验维度值是否重复
            checkDuplicateRows(true);
            //保存维度值
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity_businessplan");
            // Writes the grid rows into the newly created table.
            ApplyTemplateDimRangeService.getInstance().saveDimRange(entity, tableCfgEntity);

            //缓存业务关联数据表名
            cacheCurrentDimTableName(tableCfgEntity.getTablename());
        }

    }

    // Saves the data-initialisation settings: the dimension ids from the page cache plus the
    // selected column keys.
    private void saveDataInitConfig() {

        //维度
        Set<Long> cacheSelectedDataInitPanelDimIds = getCacheSelectedDataInitPanelDimIds();

        ApplyTemplateDataInitCfgEntity cfgEntity = new ApplyTemplateDataInitCfgEntity();
        //1维度
        cfgEntity.setDimIds(cacheSelectedDataInitPanelDimIds);
        //2指标列
        String value = (String) this.getModel().getValue("mulinitdatacolumn");
        // The multi-select value holds comma-joined keys. Empty parts are dropped and repeats
        // collapse in the set, so ",h1,,h2" saves {h1, h2}.
        if (StringUtils.isNotEmpty(value)) {
            String[] split = value.split(",");
            cfgEntity.setColumnKeys(Arrays.stream(split).filter(StringUtils::isNotEmpty).collect(Collectors.toSet()));
        } else {
            cfgEntity.setColumnKeys(new HashSet<>(0));
        }

        ApplyTemplateDimCfgService.getInstance().saveDataInitCfg(getTemplateId(), cfgEntity);
    }

    // For every cached form type and column, an edit type must be chosen. A write column that can
    // carry an audit trail also needs adjustment members, except on the apply tab or when the
    // audit trail dimension sits on the row panel.
    private void checkColCfgMustIn() {
        Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
        for (Map.Entry<String, List<ApplyTemplateColCfgEntity>> mapEntry : cacheColCfg.entrySet()) {
            String key = mapEntry.getKey();
            //表单类型
            String formTypeDesc = "";
            FormTypeEnum formType = null;
            // Finds the enum whose code equals the cache key. An unmatched key leaves an empty
            // description and a null form type.
            for (FormTypeEnum formTypeEnum : FormTypeEnum.values()) {
                if (StringUtils.equals(key, formTypeEnum.getCode())) {
                    formTypeDesc = formTypeEnum.getDesc();
                    formType = formTypeEnum;
                }
            }
            List<ApplyTemplateColCfgEntity> value = mapEntry.getValue();
            for (ApplyTemplateColCfgEntity entity : value) {
                String edittype = entity.getEdittype();
                //列key
                String colkey = entity.getColkey();
                //列名称
                String colNameByKey = getColNameByKey(colkey);

                if (StringUtils.isEmpty(edittype)) {
                    // %1 %2列 【隐藏】【只读】【读写】必须勾选一行。
                    String desc = ResManager.loadResFormat("%1 %2列 【隐藏】【只读】【读写】必须勾选一行。", "ApplyTemplateCfgPlugin_22", "epm-eb-formplugin", formTypeDesc, colNameByKey);
                    throw new KDBizException(desc);
                }

                if (StringUtils.equals(edittype, ColCfgPropEnum.WRITE.getValue())) {
                    // 读写列
                    if (auditTrailIsInRowPanel()) {
                        //如果动态添加行发生在行面板
                        continue;
                    } else {
                        //如果动态添加行发生在客户端
                        //读写列存在动态添加行，则必须填写调整变动线索
                        Set<String> hasAuditDimColKeys = getHasAuditDimColKeys();
                        if (hasAuditDimColKeys.contains(colkey)) {
                            List<ApplyTemplateAtCfgEntity> atCfgEntities = entity.getAtCfgEntities();
                            if (formType == FormTypeEnum.APPLY) {
                                //业务表单不需要
                                continue;
                            } else {
                                // cacheCurrentColCfg stores a leaf entry and a non-leaf entry next
                                // to the split entry, so two non-split entries is the required
                                // count. The check counts entries, not whether they carry a member
                                // id.
                                int i = 0;
                                for (ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities) {
                                    String auditTrailUse = atCfgEntity.getAuditTrailUse();
                                    if (!AuditTrailUseEnum.SPLIT_PROPORTION.getCode().equals(auditTrailUse)) {
                                        i++;
                                    }
                                }

                                if (i != 2) {
                                    throw new KDBizException(ResManager.loadResFormat("%1 %2 调整变动线索成员为必填项。", "ApplyTemplateCfgPlugin_3", "epm-eb-formplugin", formTypeDesc, colNameByKey));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Returns the title of the column with this key, or "" when the key is unknown.
    private String getColNameByKey(String colKey) {
        List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
        for (BaseColumn baseColumn : baseColumns) {
            if (StringUtils.equals(baseColumn.getKey(), colKey)) {
                return baseColumn.getTitle();
            }
        }
        return "";
    }

    // Creates one table column per business plan entry field, except the _code and _range fields.
    // The SQL type follows the field class: a multi-select base data field becomes a clob, and a
    // checkbox becomes nvarchar(10) defaulting to the disabled status code.
    private List<TableColumn> createDimRangeTableCols() {
        List<TableColumn> result = new ArrayList<>(16);

        //新增TableColumn
        EntryAp businessPlanEntryAp = createBusinessPlanEntryAp();
        List<ControlAp<?>> items = businessPlanEntryAp.getItems();
        for (ControlAp<?> item : items) {
            EntryFieldAp entryFieldAp = (EntryFieldAp) item;
            String key = entryFieldAp.getKey();
            LocaleString name = entryFieldAp.getName();

            String fKey = getTableColumnKey(key);
            Field<?> field = entryFieldAp.getField();

            // These two suffixes are skipped, so they get no physical column.
            if (key.endsWith("_code") || key.endsWith("_range")) {
                continue;
            }

            TableColumn tableColumn = new TableColumn();
            tableColumn.setColKey(key);
            tableColumn.setName(name.toString());
            tableColumn.setKey(fKey);
            if (field instanceof BasedataField) {
                tableColumn.setType("bigint default 0 ");
            } else if (field instanceof MulBasedataField) {
                tableColumn.setType("clob default ' '");
            } else if (field instanceof CheckBoxField) {
                tableColumn.setType("nvarchar(10) default '" + StatusEnum.DISABLE.getCode() + "'");
            } else if (field instanceof TextField) {
                tableColumn.setType("nvarchar(100) default ' '");
            } else if (field instanceof ComboField) {
                tableColumn.setType("nvarchar(100) default ' '");
            } else if (field instanceof MulComboField) {
                tableColumn.setType("nvarchar(2000) default ' '");
            }
            result.add(tableColumn);
        }
        return result;
    }

    private String getTableColumnKey(String key) {
        // Replaces the entry prefix with "f", so entryentity_businessplan_status becomes fstatus.
        return key.replace("entryentity_businessplan_","f");
    }

    /**
     * 创建表单orm实体
     */
    private ApplyTemplateTableCfgEntity createDimTableCfgEntity() {
        // Carries only the template id and number. The columns and the table name are set later by
        // saveTableCfg.
        ApplyTemplateTableCfgEntity result = new ApplyTemplateTableCfgEntity();
        result.setApplytemplateid(getTemplateId());
        result.setApplytemplatenumber(getTemplateNumber());
        return result;
    }

    /**
     * 导出业务关联维度
     */
    private void handleExportClick() {
        // Exports only the selected grid rows into a workbook whose header comes from ExcelHelper.
        // Any row missing required values ends the export with a tip, and nothing is downloaded.
        List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
        //取出业务关联维度
        List<ApplyTemplateDimCfgEntity> collect = dimCfgList.stream()
                .filter(t -> StringUtils.equals(t.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择关联的业务计划维度。", "ApplyTemplateCfgPlugin_4", "epm-eb-formplugin"));
            return;
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity_businessplan");
        EntryGrid entryGrid = this.getControl("entryentity_businessplan");
        // Selection comes from the grid state, and nothing is exported without one.
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ApplyTemplateCfgPlugin_other_01", "epm-eb-formplugin"));
            return;
        }

        // These lookups are built once for all rows. They map main budget info key to related
        // tables, referenced column key to title, and table key to table number.
        HashMap<String, List<BizTableConfig>> relationship = getRelationship();
        HashMap<String, String> hcolumnkeyMap = gethcolumnkeyMap();
        HashMap<String, String> businessPlanSheetMap = getBusinessPlanSheetMap();

        DimRangeImportTemplate importTemplate = ExcelHelper.createImportTemplateNew(dimCfgList, relationship, hcolumnkeyMap);
        XSSFWorkbook xssfWorkBook = ExcelHelper.createExportXssfWorkNew(importTemplate,hcolumnkeyMap);
        XSSFSheet sheetAt = xssfWorkBook.getSheetAt(0);


        //列头映射
        List<Map<String, String>> headerMapList = importTemplate.getHeaderMapList();

        // Data rows start at sheet row index 3, below the header rows, and index advances once per
        // exported row.
        int index = 0;
        for (Integer selectRow : selectedRows) {//第n行
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectRow);
            SerializationUtils.toJsonString(dynamicObject);

            //设置一行数据
            XSSFRow xssfRow = ExcelHelper.createXssfRow(sheetAt, 3 + index);

            //设置主预算信息列值
            String mainBudgetInfoKey = dynamicObject.getString(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey());
            // Only the first row without main budget info is reported, with a 1-based row number.
            // The workbook is dropped without being downloaded.
            if (!StringUtils.isNotEmpty(mainBudgetInfoKey)) {
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行数据存在必填项未填写，不允许导出。", "ApplyTemplateCfgPlugin_other_02", "epm-eb-formplugin",
                        selectRow + 1));
                return;
            }

            // Column 0 shows "title[key]", so a column titled Revenue with key h3 prints
            // "Revenue[h3]".
            ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), 0, hcolumnkeyMap.get(mainBudgetInfoKey) + "["+ mainBudgetInfoKey +"]");

            // 设置业务计划表分录列值
            String businessPlanSheet = dynamicObject.getString(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey());
            if (StringUtils.isNotEmpty(businessPlanSheet)) {
                // Table keys are translated to table numbers and joined with commas in cell 1.
                String[] businessPlanArray = businessPlanSheet.split(",");
                ArrayList<String> businessPlanNumberList = new ArrayList<>(16);
                for (String tableKey : businessPlanArray) {
                    String businessPlanNumber = businessPlanSheetMap.get(tableKey);
                    businessPlanNumberList.add(businessPlanNumber);
                }
                ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), 1, String.join(",", businessPlanNumberList));
            }


            // Each dimension header fills the member numbers at colIndex and the member names at
            // colIndex + 1, joined with commas.
            for (Map<String, String> map : headerMapList) {
                String dimNumber = map.get("number");
                String colIndexStr = map.get("colIndex");
                int colIndex = Integer.parseInt(colIndexStr);

                if (StringUtils.isNotEmpty(dimNumber)) {
                    // The name column key keeps the dimension number's original case, as the field
                    // is created. For example, dimension "Entity" reads
                    // "entryentity_businessplan_Entity_name".
                    String numberColKey = "entryentity_businessplan_" + dimNumber.toLowerCase() + "_code";
                    String nameColKey = "entryentity_businessplan_" + dimNumber + "_name";

                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(nameColKey);
                    if (dynamicObjectCollection == null) {
                        this.getView().showTipNotification(ResManager.loadResFormat("第%1行数据存在必填项未填写，不允许导出。", "ApplyTemplateCfgPlugin_other_02", "epm-eb-formplugin",
                                selectRow + 1));
                        return;
                    }
                    List<String> baseNumbers = new ArrayList<>(16);
                    List<String> baseNames = new ArrayList<>(16);
                    dynamicObjectCollection.forEach(e -> {
                        baseNumbers.add(e.getString("fbasedataid.number"));
                        baseNames.add(e.getString("fbasedataid.name"));
                    });
                    //第n行的维度编码
                    ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), colIndex, StringUtils.join(baseNumbers, ","));
                    //第n行的维度名称
                    ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), colIndex + 1, StringUtils.join(baseNames, ","));
                }

                // The last header column is the status. The stored flag is parsed as boolean text,
                // so "true" prints the enable description and any other value prints the disable
                // description.
                if (colIndex == importTemplate.getMaxCol()) {
                    //处理最后一个状态列
                    String statusValue = dynamicObject.getString(BussPlanEntryPresetFieldsEnum.STATUS.getColKey());
                    if (Boolean.parseBoolean(statusValue)) {
                        ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), colIndex, StatusEnum.ENABLE.getDesc());
                    } else {
                        ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), colIndex, StatusEnum.DISABLE.getDesc());
                    }
                }
            }
            index++;
        }

        //下载导出的Excel
        try {
            // An IOException from the download is logged and rethrown as a business error.
            ExcelHelper.downloadExcel(xssfWorkBook, importTemplate.getFileName(), this.getView());
        } catch (IOException e) {
            log.error(e);
            //发生异常：%1。
            throw new KDBizException(ResManager.loadResFormat("发生异常：%1。", "ApplyTemplateCfgPlugin_5", "epm-eb-formplugin", ThrowableHelper.toString(e)));
        }
    }

	/**
	 * @Description 将被引用列的key和标题构造成Map
	 */
	private HashMap<String, String> gethcolumnkeyMap() {
		// Maps key to title for the columns referenced in the main table, as returned by
		// getReferencedColumnsInMain. A repeated key makes toMap throw IllegalStateException, and
		// a null title makes it throw NullPointerException.
		ColumnList columnList = getColumnListFromParam();
		columnList.getColumns();
		List<BaseColumn> collectList = this.getReferencedColumnsInMain();
		HashMap<String, String> hcolumnkeyMap = (HashMap<String, String>) collectList.stream()
				.collect(Collectors.toMap(BaseColumn::getKey, BaseColumn::getTitle));
		return hcolumnkeyMap;
	}

	/**
	 * @Description 将业务表Key和Number构造成Map
	 */
	private HashMap<String, String> getBusinessPlanSheetMap() {
		// Maps business table key to table number. Export uses it to print numbers, and toMap
		// throws on a repeated key.
		ColumnList columnList = getColumnListFromParam();
		List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
		HashMap<String, String> businessPlanSheetMap = (HashMap<String, String>) bizTableConfigList.stream()
				.collect(Collectors.toMap(BizTableConfig::getTabKey, BizTableConfig::getTabNumber));
		return businessPlanSheetMap;
	}

	/**
	 * 导入事件
	 */
	private void handleImportClick() {
		// Opens the import page with everything it needs serialised into custom parameters.
		// closedCallBack handles the result under the action id "eb_apptemplate_cfgimport", the
		// same string passed here.
		List<ApplyTemplateDimCfgEntity> dimCfgList = this.getDimCfgList();
		List<ApplyTemplateDimCfgEntity> collect = dimCfgList.stream().filter(t -> StringUtils.equals(t.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue())).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(collect)) {
			getView().showTipNotification(ResManager.loadKDString("请选择关联的业务计划维度。", "ApplyTemplateCfgPlugin_6", "epm-eb-formplugin"));
			return;
		}

		HashMap<String, List<BizTableConfig>> relationship = this.getRelationship();
		Map<String, String> hcolumnkeyMap = this.gethcolumnkeyMap();
		Map<String, Object> customParams = new HashMap<>(16);
		// The full dimension list is passed, including statistics dimensions, not only the
		// business plan ones filtered above.
		customParams.put("dimCfgList", SerializationUtils.serializeToBase64(dimCfgList));
		customParams.put("model", this.getModelId());
		customParams.put("viewIds", SerializationUtils.serializeToBase64(this.getViewIds()));
		customParams.put("busModelId", this.getBusModelId());
		customParams.put("hcolumnkeyMap", SerializationUtils.serializeToBase64(hcolumnkeyMap));
		customParams.put("relationship", SerializationUtils.serializeToBase64(relationship));
		String plugin = ApplyTemplateDimRangeImportPlugin.class.getName();
		String caption = ResManager.loadKDString("申报模板维度成员范围导入", "ApplyTemplateCfgPlugin_other_03", "epm-eb-formplugin");
		BgApplyBillUtils.getInstance()
				.showImportBasePage(getView(), this, caption, plugin, "eb_apptemplate_cfgimport", customParams, new SchemeAssignDimGroup());
	}

	/**
	 * 只有指标列才有指标key（即hcolumnkey），所以这里分组是将指标列进行分组
	 */
	private HashMap<String, List<BizTableConfig>> getRelationship() {
		// Groups value-bearing columns (measure, relation value, calculate, dimension data and
		// number) by hcolumnkey and maps each key to the business tables those columns belong to,
		// in bizTableConfigList order. For example, if columns of tables T1 and T3 share
		// hcolumnkey h5, the result maps h5 to [T1, T3].
		ColumnList columnList = getColumnListFromParam();
		Collection<BaseColumn> columns = columnList.getColumns();
		List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();

		Map<String, List<BaseColumn>> groupedByHcolumnkey = columns.stream().filter(column -> {
			if (column instanceof MeasureColumn) {
				return ((MeasureColumn) column).getHcolumnkey() != null;
			} else if ((Object) column instanceof RelationValueColumn) {
				return ((RelationValueColumn) (Object) column).getHcolumnkey() != null;
			} else if (column instanceof CalculateColumn) {
				return ((CalculateColumn) column).getHcolumnkey() != null;
			} else if (column instanceof DimensionDataColumn) {
				return ((DimensionDataColumn) column).getHcolumnkey() != null;
			} else if (column instanceof NumberColumn) {
				return ((NumberColumn) column).getHcolumnkey() != null;
			} else {
				return false;
			}
		}).collect(Collectors.groupingBy(column -> {
			if (column instanceof MeasureColumn) {
				return ((MeasureColumn) column).getHcolumnkey();
			} else if ((Object) column instanceof RelationValueColumn) {
				return ((RelationValueColumn) (Object) column).getHcolumnkey();
			} else if (column instanceof CalculateColumn) {
				return ((CalculateColumn) column).getHcolumnkey();
			} else if (column instanceof DimensionDataColumn) {
				return ((DimensionDataColumn) column).getHcolumnkey();
			} else {
				return ((NumberColumn) column).getHcolumnkey();
			}
		}));

		HashMap<String, List<BizTableConfig>> mainBudgetInfoMapList = new HashMap<>(16);
		for (Map.Entry<String, List<BaseColumn>> listEntry : groupedByHcolumnkey.entrySet()) {
			List<BaseColumn> listEntryValue = listEntry.getValue();
			List<String> bizTableKeyList = new ArrayList<>(16);
			for (BaseColumn baseColumn : listEntryValue) {
				String bizPlanTabKey = baseColumn.getBizPlanTabKey();
				// Columns with an empty table key add nothing. A key whose columns name no table
				// maps to an empty list.
				if (StringUtils.isNotEmpty(bizPlanTabKey)) {
					bizTableKeyList.add(bizPlanTabKey);
				}
			}
			List<BizTableConfig> tableConfigList = bizTableConfigList.stream().filter(bizTableConfig -> {
				return bizTableKeyList.contains(bizTableConfig.getTabKey());
			}).collect(Collectors.toList());

			mainBudgetInfoMapList.put(listEntry.getKey(), tableConfigList);
		}
		return mainBudgetInfoMapList;
	}

	/**
	 * 回调事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// Handles two kinds of closed child page: the import page, and F7 pickers whose action id
		// is a business plan field name.
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// A page closed without returning data does nothing.
		if (returnData == null) {
			return;
		}
		if (StringUtils.equals(actionId, "eb_apptemplate_cfgimport")) {
			Map<String, Object> retData = (Map<String, Object>) returnData;
			Boolean importStatus = (Boolean) retData.get("status");
			List<List<Map<String, String>>> entityList
					= (List<List<Map<String, String>>>) retData.get("retData");

			if (entityList.size() == 0) {
				return;
			}
			// 每个导入行按维度顺序排列；维度成员与已有行一致时只更新状态，否则新增一行
			List<String> dimRows = entityList.get(0).stream()
					.filter(e -> StringUtils.isNotEmpty(e.get("dimNumber")))
					.map(e -> e.get("dimNumber")).collect(Collectors.toList());
			// The dimension order comes from the first imported row, and the signatures of
			// existing rows below are built in that order.
			if (dimRows.size() == 0) {
				return;
			}

			// 获取实体
			DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity_businessplan");
			// Builds a signature for each grid row from its member numbers: members joined with
			// commas, dimensions joined with semicolons. Members E1,E2 for Entity and A1 for
			// Account give "E1,E2;A1". An imported row only matches when its members appear in the
			// same order.
			Map<String, Integer> dimRangeMap = new HashMap<>(16);
			if (entity.size() != 0) {
				for (int i = 0; i < entity.size(); i++) {
					DynamicObject entry = entity.get(i);
					String dimRange = dimRows.stream().map(k -> {
						DynamicObjectCollection dynamicObject = entry.getDynamicObjectCollection("entryentity_businessplan_" + k + "_name");
						List<String> nameStrList = new ArrayList<>(16);
						for (DynamicObject object : dynamicObject) {
							nameStrList.add(object.getString("fbasedataid.number"));
						}
						return StringUtils.join(nameStrList, ",");
					}).collect(Collectors.joining(";"));
					// If two grid rows have the same signature, the later row index is kept.
					dimRangeMap.put(dimRange, i);
				}
			}
			for (List<Map<String, String>> list : entityList) {
				ColumnList columnList = getColumnListFromParam();
				List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
				// 构造Map，key为businessPlanSheetNumber，value为businessPlanKey
				Map<String, String> bizTableNumberMap = bizTableConfigList.stream().collect(Collectors.toMap(BizTableConfig::getTabNumber,
						BizTableConfig::getTabKey));

				String dimRange = list.stream()
						.filter(e -> StringUtils.isNotEmpty(e.get("memberNum")))
						.map(e -> e.get("memberNum")).collect(Collectors.joining(";"));
				Integer index = dimRangeMap.get(dimRange);
				if (index != null) {
					// 若维度成员在列表中存在该行，只需要填写下对应的启用状态
					StringBuilder status = new StringBuilder();
					// The status cells are concatenated. setStatus acts only when the whole text
					// equals the enable or disable description, so a row is expected to carry one
					// status cell.
					list.forEach(e -> {
						String statusTmp = e.get("status");
						if (StringUtils.isNotEmpty(statusTmp)) {
							status.append(statusTmp);
						}
					});
					if (status.length() != 0) {
						// status被更改
						this.setStatus(status.toString(), index);
					}
					continue;
				}

				// 若维度成员不存在，则需要新增一行
				int newEntryRow = this.getModel().createNewEntryRow("entryentity_businessplan");
				for (Map<String, String> map : list) {
					// 科目
					String mainBudgetInfo = map.get("mainbudgetinfo");
					// 业务表多个以“,”分隔
					String businessPlanNumStr = map.get("businessplansheet");
					// 维度ID
					String dimId = map.get("dimId");
					// 维度编码
					String dimNumber = map.get("dimNumber");
					// 维度成员
					String memberNum = map.get("memberNum");
					String[] memberNumArray = StringUtils.split(memberNum, ",");
					// 启用状态
					String status = map.get("status");

					if (StringUtils.isNotEmpty(mainBudgetInfo)) {
						// 填值
						this.getModel().setValue(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey(), mainBudgetInfo, newEntryRow);
					}

					// 填值
					if (StringUtils.isNotEmpty(businessPlanNumStr)) {
						// Table numbers are mapped back to table keys, repeats collapse in the
						// set, and the result is stored comma-joined.
						String[] businessPlanArray = businessPlanNumStr.split(",");
						Set<String> businessPlanKeys = new HashSet<>(10);
						for (String businessPlan : businessPlanArray) {
							String businessPlanKey = bizTableNumberMap.get(businessPlan);
							businessPlanKeys.add(businessPlanKey);
						}
						if (businessPlanKeys.size() > 0) {
							String businessPlanKeyString = StringUtils.join(businessPlanKeys, ",");
							if (businessPlanKeyString != null) {
								this.getModel().setValue(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey(), businessPlanKeyString, newEntryRow);
							}
						}
					}

					if (StringUtils.isNotEmpty(dimId)) {
						String baseEntityId = this.getBaseEntityId(Long.parseLong(dimId));
						// 组装过滤条件
						QFilter filter = new QFilter("model", "=", this.getModelId());
						// Members are loaded by number within the model from the dimension's base
						// entity. Only the ids found are written, so numbers that do not exist in
						// the model are left out of the row.
						filter.and("number", "in", memberNumArray);
						if (StringUtils.isNotEmpty(baseEntityId)) {
							Map<Object, DynamicObject> dynamicObjectMap =
									BusinessDataServiceHelper.loadFromCache(baseEntityId, "id", filter.toArray());
							if (dynamicObjectMap != null) {
								Set<Object> keys = dynamicObjectMap.keySet();
								Long[] idArray = keys.toArray(new Long[]{});
								// 维度成员的实体
								String colKey = "entryentity_businessplan_" + dimNumber + "_name";
								// 填值
								this.getModel().setValue(colKey, idArray, newEntryRow);
							}
						}
					}
					// status被更改
					this.setStatus(status, newEntryRow);
				}
			}
			// The status flag returned by the import page decides between the full-success message
			// and the partial-success message.
			if (importStatus) {
				getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ApplyTemplateCfgPlugin_other_04", "epm-eb-formplugin"));
			} else {
				getView().showTipNotification(ResManager.loadKDString("部分导入成功，请查看错误信息。", "ApplyTemplateCfgPlugin_other_05", "epm-eb-formplugin"));
			}
		} else {

			// Any other action id is treated as an F7 callback for the business plan field of that
			// name. Ids that match no field are ignored.
			DynamicProperty property = this.getModel().getEntryEntity("entryentity_businessplan").getDynamicObjectType().getProperty(actionId);
			if (property != null) {
				int focusRowIndex = this.getFocusRowIndex();
				if (returnData instanceof ListSelectedRowCollection) {
					ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;

					// An empty selection clears the field in the focus row.
					if (selectedRows.size() == 0) {
						// 清空数据
						this.getModel().setValue(actionId, null, focusRowIndex);
						return;
					}
					int totalRow = this.getModel().getEntryRowCount("entryentity_businessplan");
					EntryGrid entryGrid = this.getControl("entryentity_businessplan");
					List<Control> items = entryGrid.getItems();
					// Fields to copy into a created row are all grid items except status,
					// modifier, modify date and the field being chosen.
					Set<String> entryKeys = items.stream().filter((item) -> {
						return !item.getKey().endsWith("_status") && !item.getKey().endsWith("_modifier") && !item.getKey().contains("_modifydate") && !item.getKey().equals(actionId);
					}).map(Control::getKey).collect(Collectors.toSet());

					List<Long> newIds = new ArrayList<>();
					int oldRowIndex = focusRowIndex;
					for (ListSelectedRow selectedRow : selectedRows) {
						if (focusRowIndex >= totalRow) {
							this.getModel().beginInit();
							this.getModel().createNewEntryRow("entryentity_businessplan");
							this.getModel().setValue("entryentity_businessplan_status", Boolean.valueOf(true), focusRowIndex);
							// 新行沿用原焦点行的其他列值
							for (String entryKey : entryKeys) {
								this.getModel().setValue(entryKey, this.getModel().getValue(entryKey, oldRowIndex), focusRowIndex);
							}
							this.getModel().endInit();
						}
						Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
						newIds.add(Long.parseLong(primaryKeyValue.toString()));
					}
					// The old ids are the members the field holds now, read from fbasedataid.id of
					// each multi-select entry.
					Object value = this.getModel().getValue(actionId, focusRowIndex);
					HashSet<Long> oldIds = new HashSet<>(16);
					if (value instanceof DynamicObjectCollection) {
						DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) value;
						dynamicObjects.forEach((e) -> {
							oldIds.add(e.getLong("fbasedataid.id"));
						});
					}

					// Pure additions are written at once. When members are removed, the removed
					// ids are checked against the row members that match bill rows. For example,
					// old {1,2,3} and new {1,2} remove {3}; if member 3 matches a bill row, its
					// name is shown and the field stays as it was.
					if (newIds.containsAll(oldIds)) {
						this.getModel().setValue(actionId, newIds.toArray(), focusRowIndex);
						this.getView().updateView("entryentity_businessplan");
					} else {
						Set<Long> intersection = new HashSet<>(oldIds);
						intersection.removeAll(newIds);
						List<Map<String, Long>> quotedCombinations = this.getQuotedDimensionCombinations(focusRowIndex);
						Set<Long> values = new HashSet<>(16);
						for (Map<String, Long> map : quotedCombinations) {
							for (Long ids : map.values()) {
								values.add(ids);
							}
						}
						List<Long> commonElements = new ArrayList<>(values);
						// 取被移除成员与已被单据引用成员的交集
						commonElements.retainAll(intersection);
						if (commonElements.size() > 0) {
							IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
							Set<Member> members = new HashSet<>(16);
							Member member;
							// Member names are resolved in the views of the template's data set.
							Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(this.getDataSetId());
							for (Map<String, Long> map : quotedCombinations) {
								for (Map.Entry<String, Long> entry : map.entrySet()) {
									if (commonElements.contains(entry.getValue())) {
										member = modelCacheHelper.getMember(entry.getKey(), dimViewMap.get(entry.getKey()), entry.getValue());
										members.add(member);
									}
								}
							}
							List<String> memberNames = members.stream().map(Member::getName).collect(Collectors.toList());
							this.getView().showTipNotification(ResManager.loadResFormat("维度成员范围“%1”被单据引用，不可被修改。", "ApplyTemplateCfgPlugin_26", "epm-eb-formplugin", new Object[]{StringUtils.join(memberNames, ",")}));
						} else {
							this.getModel().setValue(actionId, newIds.toArray(), focusRowIndex);
							this.getView().updateView("entryentity_businessplan");
						}
					}
				}
			}

		}
	}

	/**
	 * 设置状态
	 */
	private void setStatus(String status, int rowIndex) {
		// The text is matched against the status descriptions. Any other text leaves the row
		// unchanged.
		if (StringUtils.equals(status, StatusEnum.ENABLE.getDesc())) {
			// 启用
			String colKey = "entryentity_businessplan_status";
			this.getModel().setValue(colKey, Boolean.valueOf(StatusEnum.ENABLE.getValue()), rowIndex);
		} else if (StringUtils.equals(status, StatusEnum.DISABLE.getDesc())) {
			// 禁用
			String colKey = "entryentity_businessplan_status";
			this.getModel().setValue(colKey, Boolean.valueOf(StatusEnum.DISABLE.getValue()), rowIndex);
		}
	}

	/**
	 * 获取当前操作的行
	 */
	private int getFocusRowIndex() {
		// The focus row of the business plan grid is the row that an F7 result applies to.
		EntryGrid entryGrid = this.getView().getControl("entryentity_businessplan");
		return entryGrid.getEntryState().getFocusRow();
	}

	/**
	 * 获取主实体编码
	 * @param dimId
	 * @return
	 */
	private String getBaseEntityId(Long dimId) {
		// Returns the base entity of the first dimension, relation dimension or row-dimension
		// column whose dimension id equals dimId. It returns "" when no column matches, and the
		// import then skips the member lookup.
		List<BaseColumn> baseColumns = this.getBaseColumns(this.getColumnListFromParam());
		for (BaseColumn baseColumn : baseColumns) {
			if (baseColumn instanceof DimensionColumn) {
				DimensionColumn dimensionColumn = (DimensionColumn) baseColumn;
				String baseEntityId = dimensionColumn.getBaseEntityId();
				long dimensionId = dimensionColumn.getDimensionId();
				if (dimId != null && dimId.equals(dimensionId)) {
					return baseEntityId;
				}

			}else if (baseColumn instanceof RelationDimensionColumn) {
				RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) baseColumn;
				String baseEntityId = relationDimensionColumn.getBaseEntityId();
				long dimensionId = relationDimensionColumn.getDimensionId();
				if (dimId != null && dimId.equals(dimensionId)) {
					return baseEntityId;
				}
			} else if (baseColumn instanceof RowDimensionColumn) {
				RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
				String baseEntityId = rowDimensionColumn.getBaseEntityId();
				long dimensionId = rowDimensionColumn.getDimensionId();
				if (dimId != null && dimId.equals(dimensionId)) {
					return baseEntityId;
				}
			}
		}
		return "";
	}

	/**
	 * 处理业务计划中的禁用按钮点击事件，将所选行的状态设置为禁用。
	 * @param args 操作事件参数，包含当前表单的上下文信息。
	 * @throws KDBizException 如果未选择要禁用的行，则抛出此异常。
	 */
	private void handleDisableClick(BeforeDoOperationEventArgs args) {
		// An empty selection throws, which ends the operation with the message. Otherwise the
		// status checkbox of each selected row is cleared.
		EntryGrid entryGrid = this.getControl("entryentity_businessplan");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择要禁用的行。", "ApplyTemplateCfgPlugin_7", "epm-eb-formplugin", new Object[0]));
		}

		String statusKey = BussPlanEntryPresetFieldsEnum.STATUS.getKey();
		String businessPlanEntryColKey = getBusinessPlanEntryColKey(statusKey);
		for (int selectRow : selectRows) {
			this.getModel().setValue(businessPlanEntryColKey, false, selectRow);
		}
	}


	/**
	 * 处理业务计划中的启用按钮点击事件，将所选行的状态设置为启用。
	 *
	 * @param args 操作事件参数，包含当前表单的上下文信息。
	 * @throws KDBizException 如果未选择要启用的行，则抛出此异常。
	 */
	private void handleEnableClick(BeforeDoOperationEventArgs args) {
		// Same flow as disabling, but ticks the status checkbox of each selected row.
		EntryGrid entryGrid = this.getControl("entryentity_businessplan");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择要启用的行。", "ApplyTemplateCfgPlugin_9", "epm-eb-formplugin", new Object[0]));
		}
		String statusKey = BussPlanEntryPresetFieldsEnum.STATUS.getKey();
		String businessPlanEntryColKey = getBusinessPlanEntryColKey(statusKey);
		for (int selectRow : selectRows) {
			this.getModel().setValue(businessPlanEntryColKey,true, selectRow);
		}
	}

	/**
	 * 处理删除行点击事件。
	 * <p>
	 * 该方法用于处理用户点击删除按钮的操作，根据选中的行索引判断维度组合是否被引用，若被引用则弹出提示，否则删除相应的行数据。
	 * </p>
	 *
	 * @param args 操作事件参数，包含当前操作的上下文信息。
	 */
	private void handleDelRowClick(BeforeDoOperationEventArgs args) {
		// Every selected row is checked before anything is deleted, and nothing is deleted if any
		// row is referenced. The tip lists 1-based row numbers, so selected rows 0 and 2 that are
		// both referenced show "1,3".
		EntryGrid entryGrid = this.getControl("entryentity_businessplan");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择要删除的行。", "ApplyTemplateCfgPlugin_10", "epm-eb-formplugin", new Object[0]));
		}
		List<String> isQuoteRow = new ArrayList<>(16);
		for (int selectRow : selectRows) {
			boolean isQuote = dimensionCombinationIsQuote(selectRow);
			if(isQuote) {
				isQuoteRow.add(selectRow + 1 + "");
			}
		}
		if (CollectionUtils.isNotEmpty(isQuoteRow)) {
			String tips = String.join(",",isQuoteRow);
			this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员范围已被单据引用，不允许删除。", "ApplyTemplateCfgPlugin_11", "epm-eb-formplugin", new Object[]{tips}));
		} else {
			this.getModel().deleteEntryRows("entryentity_businessplan", selectRows);
		}
	}

	/**
	 * 判断维度组合是否已被引用
	 * @param rowIndex
	 * @return
	 */
	private boolean dimensionCombinationIsQuote(int rowIndex) {

		// A row without the modifier field, or with an empty modifier, returns false without
		// querying bills.
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity_businessplan", rowIndex);
		DynamicProperty property = entryRowEntity.getDynamicObjectType().getProperty("entryentity_businessplan_modifier");
		if (property == null) {
			return false;
		}
		DynamicObject modifier = entryRowEntity.getDynamicObject("entryentity_businessplan_modifier");
		if (modifier == null) {
			return false;
		}
		// Reads the dimension values of every bill row in the template data table. Only dimensions
		// configured for business plan use are compared.
		List<Map<String, String>> billDimCombinationList = getBillDimCombination();
		List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
		List<String> dimCfgKeyList = new ArrayList<>(16);
		for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgList) {
			if (StringUtils.equals(applyTemplateDimCfgEntity.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue())) {
				dimCfgKeyList.add(applyTemplateDimCfgEntity.getDimnum());
			}
		}
		List<Map<String, Long>> returnList = new ArrayList<>(16);
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(getDataSetId());
		// 查看该行是否被引用
		for (Map<String, String> map : billDimCombinationList) {
			boolean flag = true;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String dimNumber = entry.getKey();
				String billValue = entry.getValue();
				if (!dimCfgKeyList.contains(dimNumber)) {
					continue;
				}
				DynamicObjectCollection dynamicObjectCollection = entryRowEntity.getDynamicObjectCollection("entryentity_businessplan_" + dimNumber + "_name");

				// Within one dimension the scan stops at the first member that does not match.
				// Every member checked before it is recorded as referenced.
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					boolean foundMatch = true;
					Map<String, Long> dimNumberValueMap = new HashMap<>(16);
					if (dynamicObject != null) {
						String value = dynamicObject.getLong("fbasedataid.id") + "";
						Member member = modelCacheHelper.getMember(dimNumber, dimViewMap.get(dimNumber), dynamicObject.getLong("fbasedataid.id"));
						if(!StringUtils.equals(billValue, value)) {
							// 若不相等,判断member是否为父成员并且子成员中有billValue
							if(!member.isLeaf()) {
								// 查询所有子成员
								List<Long> memberIds = new ArrayList<>(16);
								this.getMemberAllChildren(member, memberIds);
								if (!memberIds.contains(Long.parseLong(billValue))) {
									foundMatch = false;
								}
							} else {
								foundMatch = false;
							}
						}
					} else {
						foundMatch = false;
					}
					if (!foundMatch) {
						break;
					} else {
						dimNumberValueMap.put(dimNumber, dynamicObject.getLong("fbasedataid.id"));
						returnList.add(dimNumberValueMap);
					}
				}
			}
		}

		// Any recorded match means the row is referenced.
		if (returnList == null || returnList.size() <= 0) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * 获取被引用的维度组合
	 * @param rowIndex
	 * @return
	 */
	private List<Map<String, Long>> getQuotedDimensionCombinations(int rowIndex) {
		// Uses the same matching as dimensionCombinationIsQuote but returns the matched members as
		// single-entry maps from dimension number to member id. The F7 callback uses them to name
		// referenced members.
		List<Map<String, Long>> returnList = new ArrayList<>(16);
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity_businessplan", rowIndex);
		DynamicProperty property = entryRowEntity.getDynamicObjectType().getProperty("entryentity_businessplan_modifier");
		if (property == null) {
			return returnList;
		}
		DynamicObject modifier = entryRowEntity.getDynamicObject("entryentity_businessplan_modifier");
		if (modifier == null) {
			return returnList;
		}
		List<Map<String, String>> billDimCombinationList = getBillDimCombination();
		List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
		List<String> dimCfgKeyList = new ArrayList<>(16);
		for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgList) {
			if (StringUtils.equals(applyTemplateDimCfgEntity.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue())) {
				dimCfgKeyList.add(applyTemplateDimCfgEntity.getDimnum());
			}
		}
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Map<String, Long> currentDimViewMap = modelCacheHelper.getViewsByDataSet(getDataSetId());
		// 查看该行是否被引用
		for (Map<String, String> map : billDimCombinationList) {
			boolean flag = true;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String dimNumber = entry.getKey();
				String billValue = entry.getValue();
				if (!dimCfgKeyList.contains(dimNumber)) {
					continue;
				}
				DynamicObjectCollection dynamicObjectCollection = entryRowEntity.getDynamicObjectCollection("entryentity_businessplan_" + dimNumber + "_name");

				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					boolean foundMatch = true;
					Map<String, Long> dimNumberValueMap = new HashMap<>(16);
					if (dynamicObject != null) {
						String value = dynamicObject.getLong("fbasedataid.id") + "";
						Member member = modelCacheHelper.getMember(dimNumber, currentDimViewMap.get(dimNumber), dynamicObject.getLong("fbasedataid.id"));
						if(!StringUtils.equals(billValue, value)) {
							// 若不相等,判断member是否为父成员并且子成员中有billValue
							if(!member.isLeaf()) {
								// 查询所有子成员
								List<Long> memberIds = new ArrayList<>(16);
								this.getMemberAllChildren(member, memberIds);
								if (!memberIds.contains(Long.parseLong(billValue))) {
									foundMatch = false;
								}
							} else {
								foundMatch = false;
							}
						}
					} else {
						foundMatch = false;
					}
					if (!foundMatch) {
						break;
					} else {
						dimNumberValueMap.put(dimNumber, dynamicObject.getLong("fbasedataid.id"));
						returnList.add(dimNumberValueMap);
					}
				}
			}
		}

		return returnList;
	}


	/**
	 * 获取单据维度组合
	 * @return
	 */
	private List<Map<String, String>> getBillDimCombination() {
		// map为维度组合
		List<Map<String, String>> result = new ArrayList<>(16);
		// 获取模板维度映射
		Map<String, String> dimKeyMap = getDimKeyList();
		// Builds one map per data-table row from dimension number to member id. Values that are
		// empty or "0" are skipped, and rows left empty are dropped, so a row with Entity 101 and
		// Account 0 yields {Entity=101}.
		List<String> dimKeyList = new ArrayList<>(16);
		dimKeyList.addAll(dimKeyMap.keySet());
		// 获取字段
		String fieldStr = String.join(",", dimKeyList);
		// 获取动态表
		String sql = "select " + fieldStr + " from "  + getTemplateTableName();
		// The query runs on the epm route, using column names prefixed with "f" and the table name
		// of the template's main entity. The DataSet is closed by try-with-resources.
		try (DataSet ds = DB.queryDataSet("epm", DBRoute.of("epm"), sql)) {
			while (ds != null && ds.hasNext()) {
				Row next = ds.next();
				Map<String, String> map = new HashMap<>(16);
				for (String colKey : dimKeyList) {
					String value = next.getString(colKey);
					String dimNumber = dimKeyMap.get(colKey);
					// 维度成员存在,且不为0,保存维度编码和维度值
					if (!StringUtils.isEmpty(value) && !StringUtils.equals("0", value)) {
						map.put(dimNumber, value);
					}
				}
				if (map.size() > 0) {
					result.add(map);
				}
			}
		}
		return result;
	}


	// The physical column is "f" plus the column key. Relation dimension columns take their number
	// from the epm_dimension record and are skipped when that record cannot be loaded.
	private Map<String, String> getDimKeyList() {
		List<BaseColumn> baseColumns = this.getBaseColumns(this.getColumnListFromParam());
		Map<String, String> dimColMap = new HashMap<>(16);
		for (BaseColumn baseColumn : baseColumns) {
			if (baseColumn instanceof DimensionColumn) {
				DimensionColumn dimensionColumn = (DimensionColumn) baseColumn;
				String dimNumber = dimensionColumn.getDimNumber();
				dimColMap.put("f" + baseColumn.getKey(), dimNumber);
			} else if (baseColumn instanceof RelationDimensionColumn) {
				RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) baseColumn;
				long dimensionId = relationDimensionColumn.getDimensionId();
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension");
				if(dynamicObject == null) {
					continue;
				}
				String dimNumber = dynamicObject.getString("number");
				dimColMap.put("f" + baseColumn.getKey(), dimNumber);
			} else if (baseColumn instanceof RowDimensionColumn) {
				RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
				String dimNumber = rowDimensionColumn.getDimNumber();
				dimColMap.put("f" + baseColumn.getKey(), dimNumber);
			}
		}
		return dimColMap;
	}

	/**
	 * 获取动态实体表名
	 * @return
	 */
	private String getTemplateTableName() {
		// Returns "" when the template's main entity info has no table entry.
		Map<String, Object> mainEntityInfo = BgApplyBillUtils.getInstance().getMainEntityInfoByTemplate(getTemplateId(), null, null);
		Object table = mainEntityInfo.get("table");
		if (table != null) {
			return table.toString();
		} else {
			return "";
		}
	}

	// A row is added only when at least one business plan dimension is selected, and it starts
	// enabled. When exactly one column is referenced in the main table, its key is pre-filled as
	// main budget info.
	private void handleAddRowClick(BeforeDoOperationEventArgs args) {
		Map<String, List<Long>> cacheSelectedPanelDimIds = this.getCacheSelectedPanelDimIds();

		// Two separate tips cover the two empty cases: no dimension selected at all, and
		// dimensions selected but none for business plan use.
		if (cacheSelectedPanelDimIds == null || cacheSelectedPanelDimIds.size()==0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择关联的业务计划维度。","ApplyTemplateCfgPlugin_12", "epm-eb-formplugin", new Object[0]));
			return;
		}

		List<Long> dims = cacheSelectedPanelDimIds.get(DimUseTypeEnum.BUSINESS_PLAN.getValue());
		if (CollectionUtils.isNotEmpty(dims)) {

			int newEntryRow = this.getModel().createNewEntryRow("entryentity_businessplan");
			this.getModel().setValue(BussPlanEntryPresetFieldsEnum.STATUS.getColKey(), Boolean.valueOf(StatusEnum.ENABLE.getValue()), newEntryRow);

			List<BaseColumn> summaryColumns = this.getReferencedColumnsInMain();
			//若总页签只被引用一次，直接赋值
			if(summaryColumns.size() == 1) {

				this.getModel().setValue(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey(), summaryColumns.get(0).getKey(), newEntryRow);

			}


		}else {

			this.getView().showTipNotification(ResManager.loadKDString("请选择关联的业务计划维度。","ApplyTemplateCfgPlugin_13", "epm-eb-formplugin", new Object[0]));

		}

	}

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each audit trail F7 is limited to the model. On every tab except split, the leaf and
        // non-leaf lists are further limited to the one member derived from audittrailid, with an
        // empty id list when none is found. The split list is never narrowed beyond the model.
        String name = beforeF7SelectEvent.getProperty().getName();
        FormTypeEnum currentTabType = getCurrentTabType();
        if ("leaf_audittrail".equals(name)) {
            this.getPageCache().put("currentDimNum", SysDimensionEnum.AuditTrail.getNumber());
            Long currentAuditTrailMemId = IDUtils.toLong(this.getModel().getValue("audittrailid"));
            List<Long> ids = new ArrayList<>(16);
            Member leafAuditTrailMem = getLeafAuditTrailMem(currentAuditTrailMemId);
            if (leafAuditTrailMem != null) {
                ids.add(leafAuditTrailMem.getId());
            }
            QFilter qFilter = new QFilter("model", "=", getModelId());
            if (currentTabType != FormTypeEnum.SPLIT) {
                qFilter.and("id", "in", ids);
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
            leftTreeF7Parameter.setQueryDecompose(true);
            switchF7(beforeF7SelectEvent, getBusModelId(), leftTreeF7Parameter);
        }
        else if (StringUtils.equals(name, "non_leaf_audittrail")) {
            this.getPageCache().put("currentDimNum", SysDimensionEnum.AuditTrail.getNumber());
            Long currentAuditTrailMemId = IDUtils.toLong(this.getModel().getValue("audittrailid"));
            List<Long> ids = new ArrayList<>(16);
            Member nonLeafAuditTrailMem = getNonLeafAuditTrailMem(currentAuditTrailMemId);
            if (nonLeafAuditTrailMem != null) {
                ids.add(nonLeafAuditTrailMem.getId());
            }
            QFilter qFilter = new QFilter("model", "=", getModelId());
            if (currentTabType != FormTypeEnum.SPLIT) {
                qFilter.and("id", "in", ids);
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
            leftTreeF7Parameter.setQueryDecompose(true);
            switchF7(beforeF7SelectEvent, getBusModelId(), leftTreeF7Parameter);
        }
        else if (StringUtils.equals(name, "split_audittrail")) {
            this.getPageCache().put("currentDimNum", SysDimensionEnum.AuditTrail.getNumber());
            QFilter qFilter = new QFilter("model", "=", getModelId());
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
            leftTreeF7Parameter.setQueryDecompose(true);
            switchF7(beforeF7SelectEvent, getBusModelId(), leftTreeF7Parameter);
        }
    }

    // A leaf member is returned as itself. For a non-leaf member, the first direct child in load
    // order whose tree record has use "40" is returned. Returns null otherwise, and also for an
    // unknown id.
    private Member getLeafAuditTrailMem(Long currentColMemId) {
        Member member = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(),null,currentColMemId);
        if (member != null && member.isLeaf()) {
            return member;
        } else if (member != null && !member.isLeaf()) {
            List<Long> ids = new ArrayList<>(16);
            for (Member child : member.getChildren()) {
                ids.add(child.getId());
            }

            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject("epm_audittrialmembertree").getDynamicObjectType());
            for (DynamicObject value : load) {
                String useStr = value.getString("use");
                long id = value.getLong("id");
                if (StringUtils.equals(useStr, "40")) {
                    return getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(),null,id);
                }
            }
        }
        return null;
    }

    // A leaf member is returned as itself. For a non-leaf member the search runs over its
    // siblings, meaning the parent's other children, for use "40". A member with no parent in the
    // cache is returned as itself.
    private Member getNonLeafAuditTrailMem(Long currentColMemId) {
        Member member = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(),null,currentColMemId);
        List<Long> ids = new ArrayList<>(16);
        if (member != null && member.isLeaf()) {
            return member;
        } else if (member != null && !member.isLeaf()) {
            Long parentId = member.getParentId();
            Member parentMember = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(),null,parentId);
            if(parentMember == null){
                return member;
            }
            List<Member> memberChildren = parentMember.getChildren();
            for (Member memberChild : memberChildren) {
                if (member.getId().equals(memberChild.getId())){
                    continue;
                }
                ids.add(memberChild.getId());
            }

            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject("epm_audittrialmembertree").getDynamicObjectType());
            for (DynamicObject value : load) {
                String useStr = value.getString("use");
                long id = value.getLong("id");
                if (StringUtils.equals(useStr, "40")) {
                    return getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(),null,id);
                }
            }
        }
        return null;
    }

    // A leaf member is returned as itself. For a non-leaf member all descendants are searched for
    // use "10", and a result is kept only when exactly one matches; two or more give null. The
    // outcome, with 0 for none, is cached for the current tab under "currentTab" plus its code.
    private Member getSplitProportionAuditTrailMem(Long currentColMemId) {
        Member result = null;
        Member member = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), null, currentColMemId);
        if (member != null && member.isLeaf()) {
            result = member;
        } else if (member != null && !member.isLeaf()) {
            List<Long> ids = new ArrayList<>(16);
            getMemberAllChildren(member, ids);

            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject("epm_audittrialmembertree").getDynamicObjectType());
            int count = 0;
            for (DynamicObject value : load) {
                String useStr = value.getString("use");
                long id = value.getLong("id");
                if (StringUtils.equals(useStr, "10")) {
                    count++;
                    result = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), null, id);
                }
            }
            if (count > 1) {
                result = null;
            }
        }

        if (result == null) {
            cacheSplitAuditTrailId(getCurrentTabType(), 0L);
        } else {
            cacheSplitAuditTrailId(getCurrentTabType(), result.getId());
        }
        return result;
    }

    // Walks depth-first and appends each child's descendants before the child itself. A with child
    // B, whose child is C, yields [C, B]. A null member or one without children adds nothing.
    private void getMemberAllChildren(Member member, List<Long> memberIds) {
        if (member == null) {
            return;
        }
        List<Member> memberChildren = member.getChildren();
        if (CollectionUtils.isEmpty(memberChildren)) {
            return;
        }
        for (Member memberChild : memberChildren) {
            getMemberAllChildren(memberChild, memberIds);
            memberIds.add(memberChild.getId());
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The tab-selected flag is set first, so changes made while the tab loads do not stamp
        // modify dates, and it is cleared after enablement. The audit panel is shown for every tab
        // and hidden again for apply.
        String tabKey = tabSelectEvent.getTabKey();
        this.setTabSelectedFlag();
        this.getView().setVisible(true, new String[]{"audittrailpanel"});
        if (StringUtils.equals(tabKey, FormTypeEnum.APPLY.getTabCode())) {
            // 填报页签
            this.getView().setVisible(false, new String[]{"audittrailpanel"});
            this.handleApplyTabSelected(tabSelectEvent);
        } else if (StringUtils.equals(tabKey, FormTypeEnum.COLLECT.getTabCode())) {
            // 汇总页签
            this.handleCollectTabSelected(tabSelectEvent);
        } else if (StringUtils.equals(tabKey, FormTypeEnum.APPROVE.getTabCode())) {
            // 审批页签
            this.handleApproveTabSelected(tabSelectEvent);
        } else if (StringUtils.equals(tabKey, FormTypeEnum.SPLIT.getTabCode())) {
            // 拆分页签
            this.handleSplitTabSelected(tabSelectEvent);
        }else if(StringUtils.equals(tabKey, "tab_businessplan")){
            // 业务计划页签
            this.getPageCache().put("tabBusinessPlan", "yes");
            // A single row without a modifier value means the entry fields have not been generated
            // yet, so they are created before rows are loaded.
            int rowCount = this.getModel().getEntryRowCount("entryentity_businessplan");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_businessplan");
            if (rowCount == 1 && entryEntity.get(0).get("entryentity_businessplan_modifier") == null) {
                // 分录尚无动态字段时动态创建
                dynamicCreateEntryField();
            }
            // 业务计划页签数据初始化
            initBusinessPlanEntry();
        }

        // Enablement is reapplied because the same column grid now shows another form type's
        // settings.
        this.setEnable();
        this.removeTabSelectedFlag();
        // 动态下拉框控制
        this.setComboList();
    }

    // Marks that a tab is loading. updateDimRangeModifyDate checks this mark.
    private void setTabSelectedFlag() {
        this.getPageCache().put("isTabSelected", "yes");
    }

    private void removeTabSelectedFlag() {
        this.getPageCache().remove("isTabSelected");
    }

    // True only between setTabSelectedFlag and removeTabSelectedFlag within tabSelected.
    private boolean isTabSelected() {
        return StringUtils.equals("yes", this.getPageCache().get("isTabSelected"));
    }

    private void handleSplitTabSelected(TabSelectEvent tabSelectEvent) {
        refreshColCfgEntry(FormTypeEnum.SPLIT);
    }

    // A null member id is stored as "0".
    private void cacheSplitAuditTrailId(FormTypeEnum currentTabType, Long auditMemId) {
        if (currentTabType != null) {
            getPageCache().put("currentTab" + currentTabType.getCode(), auditMemId == null ? "0" : auditMemId+"");
        }
    }


    /**
     * 刷新列配置分录
     * 非填报页签：移除“汇总列显示”行；
     * 填报页签：缺少“汇总列显示”行时补充该行；
     * 然后从缓存取对应表单的列配置，按“编辑方式”、“聚合汇总”、“汇总列显示”更新勾选框数据
     * @param formTypeEnum
     */
    private void refreshColCfgEntry(FormTypeEnum formTypeEnum) {
        Integer lockRow = null;
        if (!formTypeEnum.getTabCode().equals(FormTypeEnum.APPLY.getTabCode())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_apply");
            for (DynamicObject dynamicObject : entryEntity) {
                Object editValue = dynamicObject.get(ColCfgPresetFieldsEnum.EDIT_TYPE.getKey());
                // seq is 1-based, so subtracting one gives the row index. If several rows matched,
                // the last one is used.
                if (editValue.equals(ColCfgPropTypeEnum.SUMMARYDISPLAY.getName())) {
                    lockRow = dynamicObject.getInt("seq") - 1;// 锁定行索引
                }
            }
            // 非填报页签移除汇总列显示行
            if(lockRow!=null) {
                // Only the summary-display row is removed, because that row exists only for the
                // apply tab.
                this.getModel().deleteEntryRow("entryentity_apply", lockRow );
            }
        } else {
            // 动态补充汇总列显示行
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_apply");
            HashSet<String> strings = new HashSet<>(5);
            for (DynamicObject dynamicObject : entryEntity) {
                String editValue = dynamicObject.getString(ColCfgPresetFieldsEnum.EDIT_TYPE.getKey());
                strings.add(editValue);
                if (editValue.equals(ColCfgPropTypeEnum.SUMMARYDISPLAY.getName())) {
                    lockRow = dynamicObject.getInt("seq") - 1;
                }
            }

            int rowCount =  entryEntity.getRowCount();
            // 判断是否需要补充汇总列显示行
            if (!strings.contains(ColCfgPropTypeEnum.SUMMARYDISPLAY.getName()) && rowCount < ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex()) {
                int newEntryRow = getModel().createNewEntryRow("entryentity_apply");
                getModel().setValue(ColCfgPropEnum.SUMMARYDISPLAY.getKey(), ColCfgPropEnum.SUMMARYDISPLAY.getDesc(), newEntryRow);
                // 按填报配置勾选新行
                Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = this.getCacheColCfg();
                List<ApplyTemplateColCfgEntity> applyTemplateColCfgEntities = cacheColCfg.get(FormTypeEnum.APPLY.getCode());
                applyTemplateColCfgEntities.forEach(e->{
                    if (ColCfgPropEnum.SUMMARYDISPLAY.getValue().equals(e.getSummarydisplay())) {
                        getModel().setValue(e.getColkey(), true, newEntryRow);
                    }
                });
            }
        }

        // Rows are read after the add or removal above, so the count matches the grid being
        // redrawn.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)this.getModel().getDataEntity(true).get("entryentity_apply");
        int rowCount = dynamicObjects.size();
        List<ApplyTemplateColCfgEntity> cacheColCfgByFormType = this.getCacheColCfgByFormType(formTypeEnum);
        //以缓存中的列配置设置对应字段的勾选框数据
        for (ApplyTemplateColCfgEntity applyTemplateColCfgEntity : cacheColCfgByFormType) {
            String editType = applyTemplateColCfgEntity.getEdittype();// 编辑方式
            String aggregate = applyTemplateColCfgEntity.getAggregate();// 聚合汇总
            String summaryDisplay = applyTemplateColCfgEntity.getSummarydisplay();// 汇总列显示
            // Rows above the aggregate row are edit-type rows. Only the box whose row value
            // matches editType is ticked and the others keep their values, unless editType is
            // empty, which clears them all.
            for(int i = 0; i < rowCount; i++) {
                Object o = this.getModel().getValue(ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), i);
                if (o != null) {
                    String propDesc = o.toString();
                    String valueByDesc = ColCfgPropEnum.getValueByDesc(propDesc);
                    if (i < ColCfgPropEnum.AGGREGATE.getRowIndex()-1) {// 编辑方式行
                        if (StringUtils.isEmpty(editType)) {
                            this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), false, i);
                        } else {
                            if (StringUtils.equals(editType, valueByDesc)) {
                                this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), true, i);
                            }
                        }
                    } else if (i == ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex()-1) {// 处理汇总列显示
                        if (StringUtils.isEmpty(summaryDisplay)) {
                            this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), false, i);
                        } else if (StringUtils.equals(summaryDisplay, valueByDesc)) {
                            this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), true, i);
                        }
                    } else { // 聚合汇总行
                        // For the remaining rows, an empty aggregate clears the box. Otherwise
                        // only the aggregate row is set, ticked or cleared to match the setting.
                        if (StringUtils.isEmpty(aggregate)) {
                            this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), false, i);
                        } else {
                            if (StringUtils.equals(propDesc, ColCfgPropEnum.AGGREGATE.getDesc())) {
                                if (StringUtils.equals(aggregate, valueByDesc)) {
                                    this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), true, i);
                                } else {
                                    this.getModel().setValue(applyTemplateColCfgEntity.getColkey(), false, i);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private void handleApproveTabSelected(TabSelectEvent tabSelectEvent) {
        refreshColCfgEntry(FormTypeEnum.APPROVE);
    }

    private void handleCollectTabSelected(TabSelectEvent tabSelectEvent) {
        refreshColCfgEntry(FormTypeEnum.COLLECT);
    }

    private void handleApplyTabSelected(TabSelectEvent tabSelectEvent) {
        refreshColCfgEntry(FormTypeEnum.APPLY);
    }

    // Checks that the eb_applytemplate record still exists. When it is missing, a tip is shown and
    // false is returned, and the callers then cancel the click or skip change handling.
    private boolean templateIsExit(){

        boolean exists = QueryServiceHelper.exists("eb_applytemplate", getTemplateId());

        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("模板不存在。", "ApplyTemplateCfgPlugin_other_06", "epm-eb-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * 业务计划面板维度修改校验：分录已有数据时不允许修改
     * @param e
     */
    private void handleBusinessPlanPanelDimBeforePropChange(PropertyChangedArgs e) {
        // Runs after the value has changed, but throws before handleBusinessPlanPanelDimPropChange
        // updates the cache. While rows exist, the dimension cache and the entry fields therefore
        // stay as they were.
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if(name.startsWith("flexpanel_businessplan")) {
            int rowCount = this.getModel().getEntryRowCount("entryentity_businessplan");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_businessplan");
            DynamicProperty entryentity_businessplan_modifier = entryEntity.getDynamicObjectType().getProperty("entryentity_businessplan_modifier");
            // Without the modifier field the entry fields have not been generated, so the change
            // is allowed.
            if (entryentity_businessplan_modifier == null) {
                return;
            }
            if (rowCount > 0) {
                throw new KDBizException(ResManager.loadKDString("维度成员范围已存在数据，" +
                                "不允许修改关联业务计划维度。", "ApplyTemplateCfgPlugin_14",
                        "epm-eb-formplugin"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every handler is skipped when the template no longer exists. Order matters: the business
        // plan guard and handleCheckCols can throw before any cache is updated, and
        // handleColCheckPropChange clears sibling boxes before handleTemplateColPropChange caches
        // the ticked box.
        boolean exists = this.templateIsExit();
        if(!exists)return;
        super.propertyChanged(e);
        this.handleBusinessPlanPanelDimBeforePropChange(e);
        this.handleCheckCols();
        this.handleColCheckPropChange(e);
        this.handleSummaryColPropChange(e);
        this.handleTemplateColPropChange(e);
        this.handlePanelDimPropChange(e);
        this.handleAuditTrailProportionChange(e);
        this.updateDimRangeModifyDate(e);
        this.handleMainBudgetInfoPropChange(e);
        this.handleBusinessPlanSheet(e);
        this.handSetQueryViewXsPlan(e);
        this.handleXsQueryClick(e);
    }

    /**
     * h_ 字段变化时刷新下拉列表
     * @param args
     */
    private void handSetQueryViewXsPlan(PropertyChangedArgs args) {
        // Outside the apply tab, any h_ checkbox change rebuilds the column combo, because only
        // write dimension-data columns are listed there.
        IDataEntityProperty property = args.getProperty();
        FormTypeEnum formTypeEnum = this.getCurrentTabType();
        if (property.getName().startsWith("h_")) {
            if (formTypeEnum != null && !formTypeEnum.getCode().equals(FormTypeEnum.APPLY.getCode())) {
                // 填报时不需要
                this.setComboList();
            }
        }

    }

	/**
	 * 选择列下拉框赋值
	 */
	private void setComboList() {
		// Lists dimension-data columns whose cached edit type on the current tab is "write",
		// captioned as group-title. The combo value is cleared first. The last chosen column is
		// restored only when the page cache marks it as selected, with the first item used when
		// that column is no longer listed.
		String value = "combofield";
		getModel().setValue(value, null);
		String colCfgMapStr = this.getPageCache().get("cache_col_cfg_key");

		// The raw cached maps are read, so the edit type is compared with its stored string value.
		Map<String, List<HashMap<String,String>>> result = SerializationUtils.fromJsonString(colCfgMapStr, HashMap.class);

		FormTypeEnum formTypeEnum = getCurrentTabType();

		List<HashMap<String,String>> tabResult = new ArrayList<>(16);

		// The tab type is null on tabs that are not form types, and then no lookup is made.
		if (formTypeEnum != null) {
			tabResult = result.get(formTypeEnum.getCode());
		}

		Set<String> entityCloums = new HashSet<>(16);

		List<String> collect = getColumnListFromParam().getColumns()
				.stream()
				.filter(e->e instanceof DimensionDataColumn)
				.map(BaseColumn::getKey)
				.collect(Collectors.toList());

		for (HashMap<String,String> hashMap : tabResult) {
			// 可写 并且 是维度成员列
			if ("write".equals(hashMap.get("edittype")) && collect.contains(String.valueOf(hashMap.get("colkey")))) {
				// Keys are kept in a set, so a column appears once even if it is listed twice.
				entityCloums.add(hashMap.get("colkey"));
			}
		}

		List<ComboItem> comboList = new ArrayList<>(16);

		List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
		baseColumns.stream().forEach(e->{
			boolean contains = entityCloums.contains(e.getKey());
			if (contains) {
				comboList.add(
						new ComboItem(new LocaleString(
								StringUtils.isNotEmpty(e.getGrouptitle()) ? e.getGrouptitle() + "-" + e.getTitle() : e.getTitle()), e.getKey()));
			}
		});

		ComboEdit comboEdit = this.getView().getControl(value);

		comboEdit.setComboItems(comboList);

		String currentColKey = this.getPageCache().get("currentColKey");
		String currentColSelectedValue = this.getPageCache().get("currentColSelectedValue");

		String finalCurrentColKey = currentColKey;
		boolean finalC = comboList.stream().anyMatch(e -> e.getValue().equals(finalCurrentColKey));

		// Nothing is restored when no column was chosen before or the combo is empty.
		if (StringUtils.isNotEmpty(currentColKey) && comboList.size() > 0) {
			if ("true".equals(currentColSelectedValue)) {
				if (!finalC) { // 如果当前列的值不在下拉框中, 默认选下拉框的第一个
					currentColKey = comboList.get(0).getValue();
				}
				this.getPageCache().put("currentColKey", currentColKey);
				this.getPageCache().put("currentColSelectedValue", String.valueOf(true));
				getModel().setValue(value, currentColKey);
			}

		}

	}


	/**
	 * 选择列改变时显示审计追踪面板，回显审计追踪选项
	 * <p>
	 * @param args 属性改变触发事件的改变数据
	 */
	private void handleXsQueryClick(PropertyChangedArgs args) {
		// Applies only to the column combo outside the apply tab. It shows the audit panel and
		// loads the chosen column's three cached audit members into the F7 fields. For
		// dimension-data columns it also shows the audit trail member mapped on the column.
		IDataEntityProperty property = args.getProperty();
		ChangeData[] changeSet = args.getChangeSet();
		Object newValue = changeSet[0].getNewValue();

		FormTypeEnum formTypeEnum = getCurrentTabType();
		if (formTypeEnum != null && formTypeEnum.getCode().equals(FormTypeEnum.APPLY.getCode())) {
			return;
		}
		if ("combofield".equals(property.getName())) {
			// A cleared combo value does nothing.
			if (newValue == null || "".equals(String.valueOf(newValue))) {
				return;
			}

			Long leafMemberId = null;
			Long nonLeafMemberId = null;
			Long splitProportionMemberId = null;
			this.getView().setVisible(true, "audittrailpanel");

			List<ApplyTemplateColCfgEntity> cacheColCfgByFormType = this.getCacheColCfgByFormType(getCurrentTabType());
			Optional<ApplyTemplateColCfgEntity> first = cacheColCfgByFormType.stream()
					.filter(e -> e.getColkey().equals(String.valueOf(newValue))).findFirst();
			if (first.isPresent()) {
				ApplyTemplateColCfgEntity applyTemplateColCfgEntity = first.get();
				List<ApplyTemplateAtCfgEntity> atCfgEntities = applyTemplateColCfgEntity.getAtCfgEntities();
				// When several entries share a use, the last one read wins.
				for (ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities) {
					if (atCfgEntity.getAuditTrailUse().equals(AuditTrailUseEnum.ADJUST_LEAF.getCode())) {
						leafMemberId = atCfgEntity.getAuditTrailMemId();
					}
					if (atCfgEntity.getAuditTrailUse().equals(AuditTrailUseEnum.ADJUST_NON_LEAF.getCode())) {
						nonLeafMemberId = atCfgEntity.getAuditTrailMemId();
					}
					if (atCfgEntity.getAuditTrailUse().equals(AuditTrailUseEnum.SPLIT_PROPORTION.getCode())) {
						splitProportionMemberId = atCfgEntity.getAuditTrailMemId();
						// The split entry also sets which audit fields can be edited, based on
						// whether its member is a leaf.
						setAuditTrailEnable(atCfgEntity.getAuditTrailMemId());
					}
				}
			}

			// 设置当前选项的审计追踪成员
			ColumnList columnListFromParam = getColumnListFromParam();
			Collection<BaseColumn> columns = columnListFromParam.getColumns();
			Optional<BaseColumn> firstkey = columns.stream()
					.filter(e -> e.getKey().equals(newValue))
					.findFirst();
			// audittrailid is cleared first, so columns that are not dimension-data columns end up
			// with no value.
			getModel().setValue("audittrailid", null);

			if (firstkey.isPresent()) {
				BaseColumn baseColumn = firstkey.get();
				// 选择列属于维度列时, 回显该列的审计追踪成员
				if (baseColumn instanceof DimensionDataColumn) {
					// 列上的数据映射表
					List<DataMapDimension> auditTrailMaps = getAuditTrailMaps(String.valueOf(newValue));
					// Finds the audit trail dimension of this model by number, to match it against
					// the column's mappings.
					QFilter filter = new QFilter("model", "=", this.getModelId());
					filter.and("number", "=", SysDimensionEnum.AuditTrail.getNumber());
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_dimension", filter.toArray());
					long currentAuditTrailId = dynamicObject.getLong("id"); // 审计追踪维度id

					// 获取当前列审计追踪维度成员
					// 审计追踪成员id
					Long currentAuditMemId = 0L;
					// Stays 0 with an empty name when the column maps no audit trail member.
					String name = "";
					Member currentColAuditTrailMember = getAuditTrailFromCol(auditTrailMaps, currentAuditTrailId);
					if (currentColAuditTrailMember != null) {
						currentAuditMemId = currentColAuditTrailMember.getId();
						name = currentColAuditTrailMember.getName();
					}

					this.setCurrentColAuditTrailValue(currentAuditMemId, name);
					// 赋值审计追踪成员
					getModel().setValue("audittrailid", currentAuditMemId);
				}
			}

			// 设置当前选的列
			this.getPageCache().put("currentColKey", String.valueOf(newValue));
			// The selection is remembered for setComboList and for
			// handleAuditTrailProportionChange, which requires the mark.
			this.getPageCache().put("currentColSelectedValue", String.valueOf(true));

			// Set after the page cache marks this column, so handleAuditTrailProportionChange can
			// attribute the values to it.
			this.setAuditTrailValue(leafMemberId,nonLeafMemberId,splitProportionMemberId);
		}


	}

	/**
	 * 业务计划分录的业务计划表或主预算信息改变时校验引用，修改时间改变时校验重复行
	 */
	private  void handleBusinessPlanSheet(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		String name = property.getName();
		int rowIndex = changeSet[0].getRowIndex();
		// 业务对象的业务计划中的业务计划表下拉框
		if (name.startsWith("entryentity_businessplan")
				&& name.equals(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey())
				&& newValue instanceof String){
			// A new sheet value is checked against the row's main budget info.
			checkReference(rowIndex, newValue.toString());
		}
		// A change of main budget info checks the sheet value the row already holds.
		if (name.startsWith("entryentity_businessplan")
				&& name.equals(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey())) {
			Object businessPlanSheet = getModel().getValue(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey(), rowIndex);
			if (businessPlanSheet instanceof String) {
				checkReference(rowIndex, businessPlanSheet.toString());
			}
		}
		// 修改时间发生改变时校验重复行
		if (name.startsWith("entryentity_businessplan") && !name.endsWith("_code")
				&& !name.endsWith("_range")
				&& !name.endsWith("_modifier")
				&& name.endsWith("_modifydate")) {
			// These name tests reduce to names ending in _modifydate. Such a change, made by
			// updateDimRangeModifyDate after entry edits, runs a duplicate check that only
			// notifies.
			checkDuplicateRows(false);
		}
	}

	/**
	 * 表预算信息需要选择的引用的业务或计划表的范围发生更改，业务计划表需要判断是否在范围内
	 * <p>
	 * @param rowIndex 第几行 index
	 * @param businessPlanSheetStr 当前行业务计划表
	 */
	private void checkReference(Integer rowIndex, String businessPlanSheetStr) {
		// Each table key in the row's sheet list must be one of the tables related to its main
		// budget info through getRelationship. Each failing key shows an error and clears the
		// sheet field. With h5 related only to T1, the sheet "T1,T2" fails on T2.
		String mainBudgetInfo = (String) this.getModel().getValue(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey(), rowIndex);
		HashMap<String, List<BizTableConfig>> relationship = this.getRelationship();
		List<BizTableConfig> bizTableConfigByMainBudgetInfo = relationship.get(mainBudgetInfo);

		HashMap<String, String> hcolumnkeyMap = this.gethcolumnkeyMap();
		ColumnList columnList = this.getColumnListFromParam();
		List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
		Map<String, String> bizTableMap = bizTableConfigList.stream().collect(Collectors.toMap(BizTableConfig::getTabKey, BizTableConfig::getTabName));

		String[] businessPlanSheetArray = StringUtils.split(businessPlanSheetStr, ",");
		// No check is made when the sheet list or the relation is missing.
		if (businessPlanSheetArray != null && bizTableConfigByMainBudgetInfo != null) {
			Set<String> tableKeySet = new HashSet<>(16);
			bizTableConfigByMainBudgetInfo.forEach(cfg -> tableKeySet.add(cfg.getTabKey()));
			for (int i = 0; i < businessPlanSheetArray.length; i++) {
				if(!tableKeySet.contains(businessPlanSheetArray[i])) {
					// "第%1行主表预算信息\"%2\"未被业务计划表\"%3\"引用汇总，不可选择。"
					this.getView().showErrorNotification(ResManager.loadResFormat("第%1行主表预算信息“%2”未被业务计划表“%3”引用汇总，不可选择。",
							"ApplyTemplateCfgPlugin_25", "epm-eb-formplugin",
							new Object[]{rowIndex+1, hcolumnkeyMap.get(mainBudgetInfo), bizTableMap.get(businessPlanSheetArray[i])}));
					// Clearing the field fires its own change, with a null value that the sheet
					// branch ignores.
					this.getModel().setValue(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey(), null, rowIndex);
				}
			}
		}
	}

	/**
	 * 当主预算信息发生改变时更改业务计划表下拉框
	 */
	private void handleMainBudgetInfoPropChange(PropertyChangedArgs e) {
		// Restricts the sheet combo to tables related to the new main budget info. When exactly
		// one column carries that hcolumnkey, the sheet is filled with that column's table.
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		int rowIndex = changeSet[0].getRowIndex();
		String name = property.getName();
		if (BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey().equals(name) && newValue != null) {
			// 需要更改下拉框
			this.setBusinessPlanComboItems(newValue.toString());
			// 根据主预算信息的hcolumnKey获取所有选择过的预算表
			ColumnList columnList = this.getColumnListFromParam();
			Collection<BaseColumn> columns = columnList.getColumns();
			Map<String, List<BaseColumn>> groupedByHcolumnkey = columns.stream()
					.filter(column -> {
						if (column instanceof MeasureColumn) {
							return ((MeasureColumn)column).getHcolumnkey() != null;
						} else if (((Object) column) instanceof RelationValueColumn) {
							return ((RelationValueColumn) (Object) column).getHcolumnkey() != null;
						} else if (column instanceof CalculateColumn) {
							return ((CalculateColumn)column).getHcolumnkey() != null;
						} else if (column instanceof DimensionDataColumn) {
							return ((DimensionDataColumn)column).getHcolumnkey() != null;
						} else if (column instanceof NumberColumn) {
							return ((NumberColumn)column).getHcolumnkey() != null;
						}
						return false;
					})
					.collect(Collectors.groupingBy(column -> {
						if (column instanceof MeasureColumn) {
							return ((MeasureColumn)column).getHcolumnkey();
						} else if (((Object) column) instanceof RelationValueColumn) {
							return ((RelationValueColumn) (Object) column).getHcolumnkey();
						} else if (column instanceof CalculateColumn) {
							return ((CalculateColumn)column).getHcolumnkey();
						} else if (column instanceof DimensionDataColumn) {
							return ((DimensionDataColumn)column).getHcolumnkey();
						} else {
							return ((NumberColumn)column).getHcolumnkey();
						}
					}));

			// Uses the same grouping by hcolumnkey as getRelationship.
			List<BaseColumn> baseColumns = groupedByHcolumnkey.get(newValue.toString());
			if (baseColumns != null && baseColumns.size() == 1) {
				// 获取选择过的单一表
				String bizPlanTabKey = baseColumns.get(0).getBizPlanTabKey();
				if (bizPlanTabKey != null) {
					getModel().setValue(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey(), bizPlanTabKey, rowIndex);
				}
			}
		}
	}

	/**
	 * 预算表单的列属性发生更改时
	 */
	private void handleSummaryColPropChange(PropertyChangedArgs e) {
		// On the apply tab, ticking summary display is undone unless the column's cached apply
		// settings have aggregate equal to the aggregate value. The status column is exempt.
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		int rowIndex = changeSet[0].getRowIndex();
		String name = property.getName();
		FormTypeEnum currentTabType = this.getCurrentTabType();
		// The cache is read before handleTemplateColPropChange runs, so aggregate reflects the
		// settings as they stood before this change.
		Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
		List<ApplyTemplateColCfgEntity> applyTemplateColCfgEntities = cacheColCfg.get(FormTypeEnum.APPLY.getCode());
		if (rowIndex == ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1 && newValue instanceof Boolean
				&& (boolean)newValue && FormTypeEnum.APPLY == currentTabType &&
				!BussPlanEntryPresetFieldsEnum.STATUS.getColKey().equals(name)) {
			// 【合计行显示】被勾选且不是状态列时, 校验该列是否聚合
			String aggregate = null;
			// Without cached apply settings, aggregate stays null and the tick is undone.
			if (applyTemplateColCfgEntities != null) {
				Optional<ApplyTemplateColCfgEntity> colCfgOptional = applyTemplateColCfgEntities.stream().filter(colCfg -> name.equals(colCfg.getColkey())).findFirst();
				aggregate = (String) colCfgOptional.map(ApplyTemplateColCfgEntity::getAggregate).orElse(null);
			}
			// Clearing the box fires a change that caches the cleared summary display again.
			if (aggregate == null || !ColCfgPropEnum.AGGREGATE.getValue().equals(aggregate)) {
				// 未选择聚合时清除勾选并提示
				this.getModel().setValue(name, false, ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1);
				// "必须先选择【是否聚合】才能选择【合计行显示】。"
				this.getView().showErrorNotification(
						ResManager.loadKDString("必须先选择【是否聚合】才能选择【合计行显示】。", "ApplyTemplateCfgPlugin_23",
								"epm-eb-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 业务计划分录属性改变时更新修改时间与修改人
	 */
	private void updateDimRangeModifyDate(PropertyChangedArgs e) {
		// Every business plan entry change made outside tab loading stamps the row with the
		// current time and user.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String name = e.getProperty().getName();
		if (name.startsWith("entryentity_businessplan_") && !isTabSelected()) {
			this.getModel().setValue(BussPlanEntryPresetFieldsEnum.MODIFY_DATE.getColKey(), getCurrentDate(), rowIndex);
			this.getModel().setValue(BussPlanEntryPresetFieldsEnum.MODIFIER.getColKey(), getUserId(), rowIndex);
		}
	}


	// Formats the server's current time from its toString text.
	private String getCurrentDate() {
		return DateTimeUtils.formatFromStr(TimeServiceHelper.now() + "");
	}

	/**
	 * 审计追踪成员改变时更新当前选择列缓存中的审计追踪配置
	 */
	private void handleAuditTrailProportionChange(PropertyChangedArgs e) {
		// Writes a newly chosen audit member's id and number into the entry of the matching use in
		// the selected column's cached settings. Cleared fields, and changes made with no column
		// selected, are ignored.
		Object newValue = e.getChangeSet()[0].getNewValue();
		String propName = e.getProperty().getName();
		if (!StringUtils.equals(propName, "split_audittrail")
				&& !StringUtils.equals(propName, "non_leaf_audittrail")
				&& !StringUtils.equals(propName, "leaf_audittrail")) {
			return;
		}
		if (!(newValue instanceof DynamicObject)) {
			return;
		}

		String currentColKey = this.getPageCache().get("currentColKey");
		String currentColSelectedValue = this.getPageCache().get("currentColSelectedValue");
		if (!StringUtils.equals("true", currentColSelectedValue)) {
			return;
		}

		DynamicObject auditObj = (DynamicObject) newValue;
		long id = auditObj.getLong("id");
		String number = auditObj.getString("number");

		List<ApplyTemplateColCfgEntity> cacheColCfgByFormType = this.getCacheColCfgByFormType(getCurrentTabType());
		for (ApplyTemplateColCfgEntity entity : cacheColCfgByFormType) {
			List<ApplyTemplateAtCfgEntity> atCfgEntities = entity.getAtCfgEntities();
			if (CollectionUtils.isEmpty(atCfgEntities)) {
				continue;
			}
			if (!StringUtils.equals(currentColKey, entity.getColkey())) {
				continue;
			}
			for (ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities) {
				if (StringUtils.equals(propName, "split_audittrail")) {
					if (StringUtils.equals(AuditTrailUseEnum.SPLIT_PROPORTION.getCode(), atCfgEntity.getAuditTrailUse())) {
						atCfgEntity.setAuditTrailMemId(id);
						atCfgEntity.setAuditTrailMemNum(number);
						break;
					}
				} else if (StringUtils.equals(propName, "leaf_audittrail")) {
					if (StringUtils.equals(AuditTrailUseEnum.ADJUST_LEAF.getCode(), atCfgEntity.getAuditTrailUse())) {
						atCfgEntity.setAuditTrailMemId(id);
						atCfgEntity.setAuditTrailMemNum(number);
						break;
					}
				} else if (StringUtils.equals(propName, "non_leaf_audittrail")){
					if (StringUtils.equals(AuditTrailUseEnum.ADJUST_NON_LEAF.getCode(), atCfgEntity.getAuditTrailUse())) {
						atCfgEntity.setAuditTrailMemId(id);
						atCfgEntity.setAuditTrailMemNum(number);
						break;
					}
				}
			}
		}
		// The list is written back even when no entry matched, which leaves the cache unchanged.
		this.cacheColCfgMap(getCurrentTabType(), cacheColCfgByFormType);
	}

	/**
	 * 校验模板列与当前配置列，
	 * 1、模板列与当前配置列个数不一致
	 * 2、模板列已发生变化
	 */
	private void handleCheckCols() {
		// Compares each cached form type with the template columns loaded again by template id,
		// not from the show parameter. Sizes must match and every template key must be present, so
		// a template with 5 columns and a cached list of 4 fails. This runs on every property
		// change.
		Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
		ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplateID(getTemplateId());
		List<BaseColumn> baseColumns = getBaseColumns(columnList);
		for (Map.Entry<String, List<ApplyTemplateColCfgEntity>> mapEntry : cacheColCfg.entrySet()) {
			List<ApplyTemplateColCfgEntity> value = mapEntry.getValue();
			if(value.size()!=baseColumns.size()){
				log.info("handleCheckCols() ---- templateColum size:"+baseColumns.size()+";setting size:"+value.size());
				throw new KDBizException(ResManager.loadKDString("模板列与当前配置列数量不一致，请重新打开基础设置页面进行配置。",
						"ApplyTemplateCfgPlugin_15", "epm-eb-formplugin", new Object[0]));
			}
			for(BaseColumn baseColumn : baseColumns){
				boolean flag = false;
				for(ApplyTemplateColCfgEntity entity : value){
					String colkey = entity.getColkey();
					if(StringUtils.equals(colkey,baseColumn.getKey())){
						flag = true;
						break;
					}
				}
				if(!flag){
					throw new KDBizException(ResManager.loadKDString("模板列已发生变化。请重新打开基础设置页面进行配置。",
							"ApplyTemplateCfgPlugin_16", "epm-eb-formplugin", new Object[0]));
				}
			}
		}
	}


	/**
	 * 检查业务分录中是否有重复行。
	 * 	检查条件:除 "range", "code", "status", "modifydate", "modifier" 这五类字段外,其余字段值相同的则认为满足重复条件.
   * 	 如果有重复行,保存校验时中断操作,否则显示错误通知
	 */
	private void checkDuplicateRows(boolean saveCheck) {
		// Compares every pair of rows on all grid fields except code, range, status, modifier and
		// modify date. Each row records only its first later duplicate, and the message names the
		// first pair found by seq. When saving it throws, otherwise it shows an error.
		DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_businessplan");
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity_businessplan");
		List<Control> items = entryGrid.getItems();
		//需要校验的分录字段
		Set<String> entryKeys = items.stream()
				.filter(item -> !item.getKey().endsWith("_code")
				&& !item.getKey().endsWith("_range")
				&& !item.getKey().endsWith("_status")
				&& !item.getKey().endsWith("_modifier")
				&& !item.getKey().contains("_modifydate"))
				.map(Control::getKey)
				.collect(Collectors.toSet());
		List<DynamicObject> objectsWithSameProperties = new ArrayList<>(2);
		// The outer loop stops one row early because every pair starts from the earlier row.
		for (int i = 0; i < entryEntity.size() - 1; i++) {
			DynamicObject currentItem = entryEntity.get(i);
			for (int j = i + 1; j < entryEntity.size(); j++) {
				DynamicObject otherItem = entryEntity.get(j);
				if (hasSameProperties(currentItem, otherItem, entryKeys)) {
					objectsWithSameProperties.add(currentItem);
					objectsWithSameProperties.add(otherItem);
					break;
				}
			}
		}
		if (objectsWithSameProperties.size() > 0) {
			if(saveCheck){
				throw new KDBizException(ResManager.loadResFormat("第%1行与第%2行重复，请检查。",
						"ApplyTemplateCfgPlugin_24", "epm-eb-formplugin",
						String.valueOf(objectsWithSameProperties.get(0).getInt("seq")),
						String.valueOf(objectsWithSameProperties.get(1).getInt("seq"))));
			}
			this.getView().showErrorNotification(ResManager.loadResFormat("第%1行与第%2行重复，请检查。",
					"ApplyTemplateCfgPlugin_24", "epm-eb-formplugin",
					String.valueOf(objectsWithSameProperties.get(0).getInt("seq")),
					String.valueOf(objectsWithSameProperties.get(1).getInt("seq"))));
		}
	}

	// Rows are different if any compared field differs. Sheets compare as sets of keys, so "T1,T2"
	// equals "T2,T1". _name fields compare as sets of member ids, and other fields use
	// Objects.equals. Two nulls are equal, one null is not.
	private static boolean hasSameProperties(DynamicObject item1, DynamicObject item2, Set<String> propertiesToCompare) {
		List<Boolean> booleanList = new ArrayList<>(16);
		for (String property : propertiesToCompare) {
			// both items have a value for the property: compare the values
			if(item1.get(property) != null && item2.get(property) != null){
				//业务计划表 比较（忽略顺序）
				if(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey().equals(property)){
					String value1 = (String) item1.get(property);
					Set<String> businessPlanSet1 = new HashSet<>(Arrays.asList(value1.split(",")));
					String value2 = (String) item2.get(property);
					Set<String> businessPlanSet2 = new HashSet<>(Arrays.asList(value2.split(",")));
					boolean isEqual = businessPlanSet1.size() == businessPlanSet2.size() && businessPlanSet1.containsAll(businessPlanSet2);
					booleanList.add(isEqual);
					continue;
				}
				if(property.endsWith("_name")){
					DynamicObjectCollection value1 = (DynamicObjectCollection) item1.get(property);
					Set<Long> basedataIds1 = new HashSet<>(16);
					value1.forEach(s -> basedataIds1.add(s.getLong("fbasedataid.id")));
					DynamicObjectCollection value2 = (DynamicObjectCollection) item2.get(property);
					Set<Long> basedataIds2 = new HashSet<>(16);
					value2.forEach(s -> basedataIds2.add(s.getLong("fbasedataid.id")));
					boolean isEqual = basedataIds1.size() == basedataIds2.size() && basedataIds1.containsAll(basedataIds2);
					booleanList.add(isEqual);
					continue;
				}
				Object value1 = item1.get(property);
				Object value2 = item2.get(property);
				if (!Objects.equals(value1, value2)) {
					booleanList.add(false);
				}
			} else if (item1.get(property) == null && item2.get(property) == null) {
				//两个都为null
				booleanList.add(true);
			}  else {
				//一个为null 一个有值
				booleanList.add(false);
			}
		}
		// An empty property set gives true, so every pair of rows would count as duplicates.
		return !booleanList.contains(false);
	}

	@Override
	public IModelCacheHelper getIModelCacheHelper() {
		// Fetched from the base class on first use and kept for the life of this plugin instance.
		if (modelCacheHelper == null) {
			modelCacheHelper = super.getIModelCacheHelper();
		}
		return modelCacheHelper;
	}

	/**
	 * 处理申报表勾选列属性发生变化.
	 *
	 * @param e 属性改变事件参数对象
	 */
	private void handleColCheckPropChange(PropertyChangedArgs e) {
		// Only ticking a box affects siblings; unticking changes no other box.
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		int rowIndex = changeSet[0].getRowIndex();
		String name = property.getName();
		//只允许勾选一个属性 【勾选时】
		if (name.startsWith("h_") && newValue instanceof Boolean && (Boolean) newValue) {
			//除了  汇总和汇总展示这二行 因为汇总和汇总展示 可多选
			singleCheck(name, rowIndex);
		}
	}

	/**
	 * 除了当前已勾选，其他不允许勾选。
	 * @param colName 列名
	 * @param currentRowIndex 当前行
	 */
	private void singleCheck(String colName, int currentRowIndex) {
		// Clears the column's other boxes in the first values.length - 2 rows, which are the
		// edit-type rows. Nothing is cleared when the ticked row is the aggregate or
		// summary-display row. With five properties, ticking row 1 clears rows 0 and 2.
		ColCfgPropEnum[] values = ColCfgPropEnum.values();
		for (int i = 0; i < values.length - 2; i++) {
			if (i == currentRowIndex) {
				continue;
			}
			//汇总行、汇总展示行可多选
			if (currentRowIndex == ColCfgPropEnum.AGGREGATE.getRowIndex() - 1
			|| currentRowIndex == ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1) {
				// The test does not depend on i, so for these two rows the whole loop does
				// nothing.
				continue;
			}

			getModel().setValue(colName, false, i);
		}
	}

	/**
	 * 处理各类型分录维度面板属性发生变化.
	 *
	 * @param e 属性改变事件参数对象
	 */
	private void handlePanelDimPropChange(PropertyChangedArgs e) {
		//业务计划分录面板
		handleBusinessPlanPanelDimPropChange(e);
		//统计维度面板
		handleStatisticsPanelDimPropChange(e);
		// 数据初始化中的可修改维度面板(包括 单据中指定,单据中可修改,单据中必录)
		handleDataInitDimPanelDimPropChange(e);
	}

	/**
	 * 处理业务计划分录面板维度属性发生变化.
	 *
	 * @param e 属性改变事件参数对象
	 */
	private void handleBusinessPlanPanelDimPropChange(PropertyChangedArgs e) {
		// A checkbox name is the panel prefix plus the dimension id, so removing the prefix from
		// prefix+"123" gives 123. The entry fields are rebuilt after each tick or untick.
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		String name = property.getName();
		if (name.startsWith("flexpanel_businessplan")) {
			// Values that are not Boolean are ignored.
			if(!(newValue instanceof Boolean)) return;
			String dimId = name.replace(getPanelDimIdPrefix("flexpanel_businessplan"), "");
			if ((Boolean) newValue) {
				cacheSelectedPanelDimId(IDUtils.toLong(dimId), DimUseTypeEnum.BUSINESS_PLAN);
			} else {
				removeSelectedPanelDimId(IDUtils.toLong(dimId), DimUseTypeEnum.BUSINESS_PLAN);
			}
			//动态创建entryEntity字段
			dynamicCreateEntryField();
		}
	}


	/**
	 * 处理统计维度面板属性发生变化.
	 *
	 * @param e 属性改变事件参数对象
	 */
	private void handleStatisticsPanelDimPropChange(PropertyChangedArgs e) {
		// Same id handling for the statistics panel, without rebuilding entry fields.
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		String name = property.getName();
		if (name.startsWith("flexpanel_statistics")) {
			if(!(newValue instanceof Boolean)) return;
			String dimId = name.replace(getPanelDimIdPrefix("flexpanel_statistics"), "");
			if ((Boolean) newValue) {
				cacheSelectedPanelDimId(IDUtils.toLong(dimId), DimUseTypeEnum.STATISTICS);
			} else {
				removeSelectedPanelDimId(IDUtils.toLong(dimId), DimUseTypeEnum.STATISTICS);

			}
		}
	}


	/**
	 * 处理 数据初始化中的可修改维度面板 属性发生变化.(包括 单据中指定,单据中可修改,单据中必录)
	 *
	 * @param e 属性改变事件参数对象
	 */
	private void handleDataInitDimPanelDimPropChange(PropertyChangedArgs e) {
		// Same id handling for the data-initialisation panel, stored in its own cache key.
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		String name = property.getName();
		if (name.startsWith("flexpanel_init_dim")) {
			if(!(newValue instanceof Boolean)) return;
			String dimId = name.replace(getPanelDimIdPrefix("flexpanel_init_dim"), "");
			if ((Boolean) newValue) {
				cacheSelectedDataInitPanelDimId(IDUtils.toLong(dimId));
			} else {
				removeSelectedDataInitPanelDimId(IDUtils.toLong(dimId));
			}
		}
	}

	// For h_ checkboxes: the audit trail fields are updated, the new box state is cached,
	// aggregate is mirrored into summary display on the apply tab, and the column is remembered.
	private void handleTemplateColPropChange(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		int rowIndex = changeSet[0].getRowIndex();
		String name = property.getName();
		if (name.startsWith("h_") && newValue instanceof Boolean) {
			handleAuditValuePropChange(e);
			// Reads notAuditTrailMember, which setAuditTrailPropChange may have just set. The flag
			// is reset to false below once it has been used.
			cacheCurrentColCfg(name, rowIndex, (Boolean) newValue);
			if (rowIndex == ColCfgPropEnum.AGGREGATE.getRowIndex() - 1) {
				if (FormTypeEnum.APPLY == getCurrentTabType()) {
					// The mirrored value fires its own change, which runs the summary-display
					// check and caches that row.
					getModel().setValue(name, newValue, ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1);
				}
			}
			getPageCache().put("currentColKey", name);
			getPageCache().put("currentColSelectedValue", newValue.toString());
			getPageCache().put("notAuditTrailMember", String.valueOf(false));
		}
	}


	// Ticks on the aggregate and summary-display rows do not touch the audit trail. Unticking any
	// other row clears the audit fields and the label.
	private void handleAuditValuePropChange(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		int rowIndex = changeSet[0].getRowIndex();
		String name = property.getName();
		if (ColCfgPropEnum.AGGREGATE.getRowIndex() == (rowIndex + 1) ||
				ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() == (rowIndex + 1)) {
			return;
		}
		if ((boolean) newValue) {
			setAuditTrailPropChange(rowIndex,name);
		} else {
			//取消选中，清空
			setAuditTrailValue(null, null, null);
			setCurrentColAuditTrailValue(null,"");
		}
	}

	// Applies only to audit-capable columns ticked on the write row. A hidden-panel audit member
	// fixes all three fields and locks the panel. Otherwise the column's mapped member drives the
	// values: outside apply, derived members overridden by cached entries; on apply, a non-leaf
	// member is refused.
	private void setAuditTrailPropChange(int rowIndex,String name){

		Object value = getModel().getValue(ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), rowIndex);
		//列不需要处理审计追踪时直接返回
		if (!colIfNeedHandleAuditTrail(name)) {
			return;
		}
		if (null != value && StringUtils.equals(value.toString(),ColCfgPropEnum.WRITE.getDesc())) {
			Map<String, String> hidePanelAuditTrail = getHidePanelAuditTrail();
			if (null != hidePanelAuditTrail && hidePanelAuditTrail.size() > 0) {
				String memberIdStr = hidePanelAuditTrail.get("memberId");
				String memberName = hidePanelAuditTrail.get("name");
				Long memberId = IDUtils.toLong(memberIdStr);
				setCurrentColAuditTrailValue(memberId, memberName);
				setAuditTrailValue(memberId, memberId, memberId);
				this.getView().setEnable(Boolean.FALSE, "audittrailpanel");
				return;
			}
			//获取审计追踪维度ID
			QFilter filter = new QFilter("model", "=", this.getModelId());
			// Finds the audit trail dimension of this model by number.
			filter.and("number", "=", SysDimensionEnum.AuditTrail.getNumber());
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_dimension",  filter.toArray());
			long currentAuditTrailId = dynamicObject.getLong("id");
			List<DataMapDimension> auditTrailMaps = getAuditTrailMaps(name);
			if (CollectionUtils.isEmpty(auditTrailMaps)) {
				setAuditTrailValue(null, null, null);
				setCurrentColAuditTrailValue(null,"");
			} else {
				//列对应的map，包含审计追踪维度成员
				Member currentColAuditTrailMember = getAuditTrailFromCol(auditTrailMaps, currentAuditTrailId);
				if (currentColAuditTrailMember != null) {
					Long currentAuditMemId = currentColAuditTrailMember.getId();
					FormTypeEnum currentTabType = getCurrentTabType();
					if (FormTypeEnum.APPLY != currentTabType) {
						Member currentMember = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), null, currentAuditMemId);
						Member nonLeafMem = getNonLeafAuditTrailMem(currentAuditMemId);
						Member leafMem = getLeafAuditTrailMem(currentAuditMemId);
						// The split lookup also caches the current tab's split member id.
						Member spMem = getSplitProportionAuditTrailMem(currentAuditMemId);
						// 设置审计追踪可用状态，再设置审计追踪值和显示
						setAuditTrailEnable(currentAuditMemId);
						// Derived members are the defaults. Cached entries of this column replace
						// them below.
						Long leafMemId = leafMem == null ? null : leafMem.getId();
						Long nonLeafId = nonLeafMem == null ? null : nonLeafMem.getId();
						Long splitProportionId = spMem == null ? null : spMem.getId();
						List<ApplyTemplateColCfgEntity> colCfg = getCacheColCfgByFormType(getCurrentTabType());
						// A cached split member is not used when the column's member is a leaf,
						// because the split field is locked then.
						for (ApplyTemplateColCfgEntity entity : colCfg) {
							if(!StringUtils.equals(entity.getColkey(), name)){
								continue;
							}
							List<ApplyTemplateAtCfgEntity> atCfgEntities = entity.getAtCfgEntities();
							if(atCfgEntities == null){
								continue;
							}
							for(ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities){
								String auditTrailUse = atCfgEntity.getAuditTrailUse();
								if (AuditTrailUseEnum.SPLIT_PROPORTION.getCode().equals(auditTrailUse)) {
									if(currentMember!=null && currentMember.isLeaf()){
										continue;
									}
									splitProportionId = atCfgEntity.getAuditTrailMemId();
								} else if (AuditTrailUseEnum.ADJUST_NON_LEAF.getCode().equals(auditTrailUse)) {
									nonLeafId = atCfgEntity.getAuditTrailMemId();
								} else if (AuditTrailUseEnum.ADJUST_LEAF.getCode().equals(auditTrailUse)) {
									leafMemId = atCfgEntity.getAuditTrailMemId();
								}
							}
							break;
						}
						setAuditTrailValue(leafMemId, nonLeafId, splitProportionId);
						setCurrentColAuditTrailValue(currentAuditMemId,currentColAuditTrailMember.getName());
					} else {
						if (!currentColAuditTrailMember.isLeaf()) {
							//申报节点，选中审计追踪维度明细成员才可以点选
							this.getModel().setValue(name, false, rowIndex);
							// Unticking through setValue fires a change. The flag makes
							// cacheCurrentColCfg store no edit type for this column.
							getPageCache().put("notAuditTrailMember", String.valueOf(true));
							setAuditTrailValue(null, null, null);
							this.getView().showTipNotification(ResManager.loadKDString("申报环节读写属性的列线索必须为明细成员，请检查。",
									"ApplyTemplateCfgPlugin_20", "epm-eb-formplugin", new Object[0]));
						} else {
							setCurrentColAuditTrailValue(currentAuditMemId,currentColAuditTrailMember.getName());
						}
					}
				}
			}

		}
	}


	/**
	 * 根据审计维度成员是否为末级设置审计控件的可编辑性
	 */
	private void setAuditTrailEnable(Long currentAuditMemId) {
		// For a leaf member only the split field is locked, and the other two keep their state.
		// For a non-leaf or unknown member all three fields are unlocked.
		Member member = this.getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), null, currentAuditMemId);
		if (member != null && member.isLeaf()) {
			getView().setEnable(false, "split_audittrail");
		} else {
			//控件置为可编辑
			getView().setEnable(true, "leaf_audittrail", "non_leaf_audittrail", "split_audittrail");
		}
	}


	/**
	 * 判断列是否需要处理审计维度配置
	 *
	 * @param colKey 列Key
	 * @return
	 */
	private boolean colIfNeedHandleAuditTrail(String colKey) {
		// True for calculate, measure and dimension-data columns with this key, the same kinds as
		// getHasAuditDimColKeys.
		List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
		for (BaseColumn baseColumn : baseColumns) {
			if (baseColumn instanceof CalculateColumn ||
					baseColumn instanceof MeasureColumn ||
					baseColumn instanceof DimensionDataColumn) {
				if (StringUtils.equals(colKey, baseColumn.getKey())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 在编辑可编辑行的表格后，缓存编辑后的列值
	 *
	 * @param colName
	 */
	private void cacheCurrentColCfg(String colName, int rowIndex, boolean isCheck) {
		//审计维度配置
		List<ApplyTemplateAtCfgEntity> atCfgEntities = new ArrayList<>(16);

		//1.填充末级审计维度配置
		Object leafAuditTrial = this.getModel().getValue("leaf_audittrail");
		// Leaf and non-leaf entries are built from the F7 fields. An empty field leaves its entry
		// without a member.
		Object nonLeafAuditTrail = this.getModel().getValue("non_leaf_audittrail");
		ApplyTemplateAtCfgEntity applyTemplateAtCfgEntity1 = new ApplyTemplateAtCfgEntity();
		if (leafAuditTrial instanceof DynamicObject) {
			DynamicObject auditObj = (DynamicObject) leafAuditTrial;
			long auditTrailId = auditObj.getLong("id");
			String number = auditObj.getString("number");
			applyTemplateAtCfgEntity1.setAuditTrailMemId(auditTrailId);
			applyTemplateAtCfgEntity1.setAuditTrailMemNum(number);
		}
		applyTemplateAtCfgEntity1.setAuditTrailUse(AuditTrailUseEnum.ADJUST_LEAF.getCode());
		atCfgEntities.add(applyTemplateAtCfgEntity1);

		//2.填充非末级审计维度配置
		ApplyTemplateAtCfgEntity applyTemplateAtCfgEntity2 = new ApplyTemplateAtCfgEntity();
		if (nonLeafAuditTrail instanceof DynamicObject) {
			DynamicObject auditObj = (DynamicObject) nonLeafAuditTrail;
			long auditTrailId = auditObj.getLong("id");
			String number = auditObj.getString("number");
			applyTemplateAtCfgEntity2.setAuditTrailMemId(auditTrailId);
			applyTemplateAtCfgEntity2.setAuditTrailMemNum(number);
		}
		applyTemplateAtCfgEntity2.setAuditTrailUse(AuditTrailUseEnum.ADJUST_NON_LEAF.getCode());
		atCfgEntities.add(applyTemplateAtCfgEntity2);

		//获取当前页签类型
		FormTypeEnum currentTabType = getCurrentTabType();
		// With no form-type tab active nothing is cached, so changes on other tabs are not stored.
		if (currentTabType == null) {
			return;
		}


		//3.填充拆分比例审计维度配置
		Object splitAuditTrail = this.getModel().getValue("split_audittrail");
		// The split entry is always added, with or without a member.
		ApplyTemplateAtCfgEntity applyTemplateAtCfgEntity = new ApplyTemplateAtCfgEntity();
		applyTemplateAtCfgEntity.setAuditTrailUse(AuditTrailUseEnum.SPLIT_PROPORTION.getCode());
		if (splitAuditTrail instanceof DynamicObject) {
			DynamicObject auditObj = (DynamicObject) splitAuditTrail;
			long auditTrailId = auditObj.getLong("id");
			String number = auditObj.getString("number");
			applyTemplateAtCfgEntity.setAuditTrailMemId(auditTrailId);
			applyTemplateAtCfgEntity.setAuditTrailMemNum(number);
		}
		atCfgEntities.add(applyTemplateAtCfgEntity);

		boolean needAuditTrail = colIfNeedHandleAuditTrail(colName);

		//填充主体配置
		List<ApplyTemplateColCfgEntity> cacheColCfgByFormType = getCacheColCfgByFormType(currentTabType);
		for (ApplyTemplateColCfgEntity applyTemplateColCfgEntity : cacheColCfgByFormType) {
			if (!StringUtils.equals(colName, applyTemplateColCfgEntity.getColkey())) {
				continue;
			}
			// The label of the changed row is mapped to its stored value.
			Object editTypeObj = this.getModel().getValue(ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), rowIndex);
			if (isCheck) {
				if (editTypeObj != null) {
					String editTypeStr = editTypeObj.toString();
					String valueByDesc = ColCfgPropEnum.getValueByDesc(editTypeStr);
					//申请页签下，页面缓存标记为无审计维度成员时不设置值
					if(FormTypeEnum.APPLY == currentTabType){
						String notAuditTrailMember = (String) this.getPageCache().get("notAuditTrailMember");
						if("true".equals(notAuditTrailMember)){
							valueByDesc = null;
						}
					}
					// The aggregate row sets aggregate. Summary display is stored only on apply,
					// and only once aggregate is set.
					if (rowIndex == (ColCfgPropEnum.AGGREGATE.getRowIndex() - 1)) {
						applyTemplateColCfgEntity.setAggregate(valueByDesc);
					} else if (rowIndex == (ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1)) {
						//仅申请类型才有此设置
						if(FormTypeEnum.APPLY == currentTabType){

							//汇总设置只有汇总时才可以填
							String aggregate = applyTemplateColCfgEntity.getAggregate();
							if(ColCfgPropEnum.AGGREGATE.getValue().equals(aggregate)){
								applyTemplateColCfgEntity.setSummarydisplay(valueByDesc);
							}
						}

					} else {
						// Any other row sets the edit type. Choosing write stores all three audit
						// entries for audit-capable columns, and any other edit type drops them.
						applyTemplateColCfgEntity.setEdittype(valueByDesc);
						if (ColCfgPropEnum.WRITE.getValue().equals(valueByDesc)) {
							if (needAuditTrail) {
								applyTemplateColCfgEntity.setAtCfgEntities(atCfgEntities);
							}
						} else {
							applyTemplateColCfgEntity.clearAtCfgEntities();
						}
					}
				} else {
					applyTemplateColCfgEntity.clearAtCfgEntities();
				}
			} else {
				// Unticking clears only aggregate or summary display. Unticking an edit-type box
				// keeps the stored edit type until another box is ticked.
				if (rowIndex == (ColCfgPropEnum.AGGREGATE.getRowIndex() - 1)) {
					applyTemplateColCfgEntity.setAggregate(null);
				}
				if (rowIndex == (ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1)) {
					applyTemplateColCfgEntity.setSummarydisplay(null);
				}
			}
			// Stops after the matching column. An unknown key changes nothing but still rewrites
			// the cache.
			break;
		}

		//缓存配置
		cacheColCfgMap(currentTabType, cacheColCfgByFormType);
	}

	/**
	 * 获取当前页签类型
	 *
	 * @return
	 */
	private FormTypeEnum getCurrentTabType() {
		// Returns null for tabs that match no form type, such as the business plan tab.
		Tab control = getControl("tab_billtype");
		String currentTab = control.getCurrentTab();
		for (FormTypeEnum value : FormTypeEnum.values()) {
			if (StringUtils.equals(value.getTabCode(), currentTab)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * 获取审计日志映射维度信息
	 *
	 * @param dimColKey 维度列key
	 * @return
	 */
	private List<DataMapDimension> getAuditTrailMaps(String dimColKey) {
		// Returns an empty list for unknown keys and for columns of other kinds.
		ColumnList columnListFromParam = getColumnListFromParam();
		List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
		for (BaseColumn baseColumn : baseColumns) {
			if (StringUtils.equals(dimColKey, baseColumn.getKey())) {

				if (baseColumn instanceof MeasureColumn) {
					MeasureColumn measureColumn = (MeasureColumn) baseColumn;
					return measureColumn.getDataMapDimensions();
				} else if (baseColumn instanceof CalculateColumn) {
					CalculateColumn calculateColumn = (CalculateColumn) baseColumn;
					return calculateColumn.getDataMapDimensions();
				} else if (baseColumn instanceof DimensionDataColumn) {
					DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) baseColumn;
					return dimensionDataColumn.getDataMapDimensions();
				}
				break;
			}
		}
		return new ArrayList<>(0);
	}

	/**
	 * 获取审计维度信息
	 *
	 * @param dataMapDimensions
	 * @param auditTrailId
	 * @return
	 */
	private Member getAuditTrailFromCol(List<DataMapDimension> dataMapDimensions, long auditTrailId) {
		// Returns the member of the first mapping whose dimension id equals the audit trail
		// dimension's id, or null. The mapping's remember id is the member id.
		for (DataMapDimension dataMapDimension : dataMapDimensions) {
			long dimensionId = dataMapDimension.getDimensionId();
			long dimensionRememberId = dataMapDimension.getDimensionRememberId();
			if (auditTrailId == dimensionId) {
				return this.getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), null, dimensionRememberId);
			}
		}
		return null;
	}

	/**
	 * 缓存已经选择好的维度
	 *
	 * @param dimId
	 * @param useTypeEnum
	 */
	private void cacheSelectedPanelDimId(Long dimId, DimUseTypeEnum useTypeEnum) {
		// Reads the JSON map from use type value to dimension ids and adds the id to that type's
		// set. Sets remove repeats, so adding 7 twice keeps one 7.
		Map<String, Set<Long>> cacheDimsMap = new HashMap<>(16);
		String cacheSelectedPanelDimIds = (String) this.getPageCache().get("cache_dim_cfg_key");
		if (StringUtils.isNotEmpty(cacheSelectedPanelDimIds)) {
			Map<String, List<Long>> cacheDimsMapTemp = SerializationUtils.fromJsonString(cacheSelectedPanelDimIds, Map.class);
			for (Map.Entry<String, List<Long>> mapEntry : cacheDimsMapTemp.entrySet()) {
				String key = mapEntry.getKey();
				List<Long> value = mapEntry.getValue();
				cacheDimsMap.put(key, new HashSet<>(value));
			}
			Set<Long> dimIds = cacheDimsMap.computeIfAbsent(useTypeEnum.getValue(), t -> new HashSet<>(16));
			dimIds.add(dimId);
		} else {
			Set<Long> dimIds = cacheDimsMap.computeIfAbsent(useTypeEnum.getValue(), t -> new HashSet<>(16));
			dimIds.add(dimId);
		}
		this.getPageCache().put("cache_dim_cfg_key", SerializationUtils.toJsonString(cacheDimsMap));
	}

	// The cache is rewritten only when that type's list is non-empty, so removal from a missing
	// type does nothing.
	private void removeSelectedPanelDimId(Long dimId, DimUseTypeEnum useTypeEnum) {
		String cacheSelectedPanelDimIds = (String) this.getPageCache().get("cache_dim_cfg_key");
		if (StringUtils.isNotEmpty(cacheSelectedPanelDimIds)) {
			Map<String, List<Long>> cacheDimsMap = SerializationUtils.fromJsonString(cacheSelectedPanelDimIds, Map.class);
			List<Long> dimIds = cacheDimsMap.get(useTypeEnum.getValue());
			if (CollectionUtils.isNotEmpty(dimIds)) {
				dimIds.remove(dimId);
				cacheDimsMap.put(useTypeEnum.getValue(), dimIds);
				this.getPageCache().put("cache_dim_cfg_key", SerializationUtils.toJsonString(cacheDimsMap));
			}

		}
	}


	/**
	 * 缓存已经选择好的维度
	 *
	 * @param dimId
	 */
	private void cacheSelectedDataInitPanelDimId(Long dimId) {
		// The new id is merged with the cached set and written back as JSON.
		Set<Long> cacheDims = new HashSet<>(16);
		cacheDims.add(dimId);
		String cacheSelectedPanelDimIds = (String) this.getPageCache().get("cache_data_init_dim_cfg_key");
		if (StringUtils.isNotEmpty(cacheSelectedPanelDimIds)) {
			Set<Long> cacheDimsMapTemp = SerializationUtils.fromJsonString(cacheSelectedPanelDimIds, Set.class);
			cacheDims.addAll(cacheDimsMapTemp);
		}
		this.getPageCache().put("cache_data_init_dim_cfg_key", SerializationUtils.toJsonString(cacheDims));
	}

	// The cache is rewritten only when the cached set is non-empty.
	private void removeSelectedDataInitPanelDimId(Long dimId) {
		String cacheSelectedPanelDimIds = (String) this.getPageCache().get("cache_data_init_dim_cfg_key");
		if (StringUtils.isNotEmpty(cacheSelectedPanelDimIds)) {
			Set<Long> cacheDimsMap = SerializationUtils.fromJsonString(cacheSelectedPanelDimIds, Set.class);
			if (CollectionUtils.isNotEmpty(cacheDimsMap)) {
				cacheDimsMap.remove(dimId);
				this.getPageCache().put("cache_data_init_dim_cfg_key", SerializationUtils.toJsonString(cacheDimsMap));
			}
		}
	}


	// Loads dimension settings, column settings read from the database, and table settings into
	// one map under dimCfg, colCfg and tableCfg.
	private Map<String, Object> queryTemplateCfg() {
		Map<String, Object> result = new HashMap<>(16);

		List<ApplyTemplateDimCfgEntity> dimCfgListByTemplateId = ApplyTemplateDimCfgService.getInstance().getDimCfgListByTemplateId(this.getTemplateId());
		//从数据库读取列配置
		List<ApplyTemplateColCfgEntity> colCfgListByTemplateId = ApplyTemplateColCfgService.getInstance().getColCfgListByTemplateIdFromDB(this.getTemplateId());
		//查询表配置
		ApplyTemplateTableCfgEntity tableCfgByTemplateId = ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(this.getTemplateId());

		result.put("dimCfg", dimCfgListByTemplateId);
		result.put("colCfg", colCfgListByTemplateId);
		result.put("tableCfg", tableCfgByTemplateId);
		return result;
	}


	@Override
	public Long getModelId() {
		// Every call also writes the id into the model field. Returns 0 when the modelId parameter
		// is missing or empty.
		Object modelIdObj = getView().getFormShowParameter().getCustomParam("modelId");
		if (modelIdObj != null && StringUtils.isNotEmpty(modelIdObj.toString())) {
			Long modelId = IDUtils.toLong(modelIdObj.toString());
			this.getModel().setValue("model", modelId);
			return IDUtils.toLong(modelId.toString());
		}
		return 0L;
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		cellClickEvent.getFieldKey();
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Rebuilds the sheet combo for the clicked row's main budget info, so the dropdown offers
		// only that row's related tables.
		RowClickEventListener.super.entryRowClick(evt);
		int clickEventRow = evt.getRow();
		Object mainBudgetInfoObject = this.getModel().getValue(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey(), clickEventRow);
		if(mainBudgetInfoObject != null) {
			String mainBudgetInfo =  (String) mainBudgetInfoObject;
			setBusinessPlanComboItems(mainBudgetInfo);
		}
	}

	// Lists every business table but hides those not related to the main budget info. With no
	// relation at all, every item is hidden.
	private void setBusinessPlanComboItems(String mainBudgetInfo) {
		if(StringUtils.isNotEmpty(mainBudgetInfo)) {
			//从列表信息中查询关联关系，设置下拉框的可见性
			HashMap<String, List<BizTableConfig>> relationship = getRelationship();
			List<BizTableConfig> businessPlanList = relationship.get(mainBudgetInfo);

			ColumnList columnList = getColumnListFromParam();
			List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();

			Set<String> tableKeySet = new HashSet<>(16);
			if(businessPlanList != null){
				businessPlanList.forEach(e -> {
					tableKeySet.add(e.getTabKey());
				});
			}

			List<ComboItem> businessPlanSheetItems = new ArrayList<>(10);
			for(BizTableConfig bizTableConfig : bizTableConfigList){
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(bizTableConfig.getTabName()));
				comboItem.setValue(bizTableConfig.getTabKey());
				if (tableKeySet != null && !tableKeySet.contains(bizTableConfig.getTabKey())) {
					comboItem.setItemVisible(false);
				}
				businessPlanSheetItems.add(comboItem);
			}
			ComboEdit comboEdit = this.getControl(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey());
			comboEdit.setComboItems(businessPlanSheetItems);
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {

	}


	// Returns an empty set when nothing is cached. Otherwise it returns the cached ids saved with
	// the data-initialisation settings.
	private Set<Long> getCacheSelectedDataInitPanelDimIds() {
		String cacheSelectedPanelDimIdsStr = (String) this.getPageCache().get("cache_data_init_dim_cfg_key");
		if (StringUtils.isEmpty(cacheSelectedPanelDimIdsStr)) {
			return new HashSet<>(0);
		}
		return SerializationUtils.fromJsonString(cacheSelectedPanelDimIdsStr, Set.class);
	}
}

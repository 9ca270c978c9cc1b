/*
 * Drives the edit form of an apply-template master record. It seeds new records from the opener's
 * custom parameters. Once a data set is chosen, it embeds a dimension-area child page in the
 * dimareaflex container. It keeps two JSON text fields in step with that page through dealMsg:
 * cachedata_tag holds dimension panel configs and entrycfgjson_tag holds column settings. Save is
 * gated by number format, number uniqueness within the model and a chain of completeness checks
 * over both fields. Publish and cancel-publish write templatestatus directly to the database, then
 * either bind rules to the template or delete its rule relations.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimAreaCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applybill.ApplyTempStatusEnum;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.ApplyTemplateConstant;
import kd.epm.eb.common.enums.ApplyDimAreaPanelEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Edit plugin of the apply template master form.
 */
public class ApplyTemplateMasterEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, MainPage, ApplyTemplateConstant {

    /**
     * Custom parameter key under which the opener passes the model; afterCreateNewData copies its
     * value into the model field.
     */
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    /**
     * Shared service instance used by the column checks to decide which columns show a
     * data-to-dimension mapping and to read that mapping.
     */
    private static final ApplyTemplateDimAreaCfgService dimAreaCfgService = ApplyTemplateDimAreaCfgService.getInstance();


    /**
     * Only a record that already has a data set reopens the dimension area page and records its
     * current column keys as the baseline for the next save. Clearing the changed flag last means
     * the publish check in beforeDoOperation does not treat a freshly bound record as having
     * unsaved edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long dateSetId = this.getDateSetId();
        if (IDUtils.isNotEmptyLong(dateSetId)) {
            openDimAreaSettingForm(dateSetId);
            // With false the keys go only into the page cache; nothing is sent to the child page.
            cacheOldColumnKeys(false);
        }
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // A loaded record keeps its data set; afterSave disables the same field once a new record
        // is first saved.
        this.getView().setEnable(false, "dataset");
    }

    /**
     * A missing custom parameter leaves the matching field null, and status always starts as "A".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        model.setValue("model", map.get(KEY_MODEL_ID));
        model.setValue("templatetype", map.get("templatetype"));
        model.setValue("status", "A");

    }

    /**
     * checkTemplateDeleted runs before every operation and throws when the saved record is gone,
     * which aborts the operation. For save, the name is checked first (it throws on illegal
     * characters) and then beforeDoSave, which may cancel. For bar_publish, pending edits cancel
     * the operation; otherwise the status is written here, in the before-event, and
     * afterDoOperation only refreshes the child page.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        this.checkTemplateDeleted();
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        if ("save".equals(key)) {
            Object name = this.getModel().getValue("name");
            if (name instanceof OrmLocaleValue) {
                OrmLocaleValue nameOrm = (OrmLocaleValue) name;
                // Only the zh_CN value of the localized name is checked; other locale values pass
                // unchecked.
                String nameStr = nameOrm.get("zh_CN");
                this.checkIllegalCharacter(nameStr, true);
            }
            this.beforeDoSave(e);
        } else if ("bar_publish".equals(key)) {
            boolean dataChanged = this.getModel().getDataChanged();
            // unsaved changes must be saved before publishing
            if (dataChanged) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5b58\u5728\u90e8\u5206\u4fee\u6539\u7684\u4fe1\u606f\u672a\u4fdd\u5b58\uff0c\u8bf7\u5148\u4fdd\u5b58\u3002", "ApplyTemplateMasterEditPlugin_01", "epm-eb-formplugin"));
                e.setCancel(true);
            } else {
                // Publishing stores status "1" and starts rule binding before the publish
                // operation itself runs.
                this.updateBizStatus("1");
                this.getView().showSuccessNotification(ResManager.loadKDString("\u53d1\u5e03\u6210\u529f\u3002", "ApplyTemplateMasterEditPlugin_02", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Updates the template status.
     *
     * @param status template status: 0 - unpublished, 1 - published
     */
    private void updateBizStatus(String status) {
        // An unsaved record (empty id) throws instead of writing. The status is written to a
        // freshly loaded copy and then mirrored into the form, with the changed flag cleared so
        // the form matches the stored state. Status "1" binds rules on a pool thread, and any
        // other value deletes the template's rule relations.
        Long templateId = this.getModel().getDataEntity().getLong("id");
        if (IDUtils.isEmptyLong(templateId)) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u4fdd\u5b58\u5355\u636e\u3002", "ApplyTemplateMasterEditPlugin_03", "epm-eb-formplugin"));
        }
        // Loading by id means the save touches the stored record with only templatestatus changed,
        // not the form's unsaved in-memory entity.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(templateId, this.getModel().getDataEntityType());
        if (null != model) {
            model.set("templatestatus", status);
            SaveServiceHelper.save(new DynamicObject[]{model});

            this.getModel().setValue("templatestatus", status);
            this.getModel().setDataChanged(false);
        }
        if ("1".equals(status)) {
            // bind rules to the published template asynchronously
            String traceId = RequestContext.getOrCreate().getTraceId();

            // The trace id captured on the request thread is set on the worker so both share one
            // trace. The business model is resolved from the data set through the model cache, and
            // the freshly saved entity is passed as a one-item list.
            EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                Long modelId = this.getModelId();
                Long dateSetId = this.getDateSetId();
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                Long busModelId = modelCache.getBusModelByDataSet(dateSetId);
                RuleRelationService.getInstance().bindRuleToApplyTemplate(Collections.singletonList(model), busModelId);
            });
        } else {
            // remove the rule relations of the template
            QFilter delFilter = new QFilter("template", "=", templateId);
            // The filter matches by template id, so every rule relation row of this template is
            // removed.
            DeleteServiceHelper.delete("eb_applytemplaterule", delFilter.toArray());
        }

    }

    /**
     * The checks run in a fixed order: number format, then number uniqueness, then dimension-area
     * completeness. Each failure shows its own tip, cancels and stops. Only when all three pass
     * are the old column keys handed to the operation and the idmap copied into its field.
     */
    private void beforeDoSave(BeforeDoOperationEventArgs e) {
        String number = (String) this.getModel().getValue("number");
        if (!CheckStringsUtil.checkNumber(number)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\u7f16\u7801\u53ea\u80fd\u4ee5\u6570\u5b57\u3001\u534a\u89d2\u5b57\u6bcd\u3001\u5c0f\u6570\u70b9\u7ec4\u6210\uff0c\u4e14\u4e0d\u80fd\u5b58\u5728\u4e24\u4e2a\u8fde\u7eed\u7684\u5c0f\u6570\u70b9\u4ee5\u53ca\u4ee5\u5c0f\u6570\u70b9\u5f00\u5934\u548c\u7ed3\u5c3e\u3002",
                            "ApplyTemplateMasterEditPlugin_04", "epm-eb-formplugin"));
            e.setCancel(true);
            return;
        } else if (this.checkNumberExist(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u4f53\u7cfb\u4e0b\u5df2\u5b58\u5728\u76f8\u540c\u7f16\u7801\u7684\u6a21\u677f\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u8bd5\u3002",
                    "ApplyTemplateMasterEditPlugin_05", "epm-eb-formplugin"));
            e.setCancel(true);
            return;
        }

        // A true result here means something is missing or invalid, and the helper has already
        // shown the tip.
        if (checkDimAreaInfoCompleted()) {
            e.setCancel(true);
            return;
        }
        // The server-side save receives the column keys as they were at the last bind or save, not
        // the current ones.
        addOldColumnKeysToParam(e);

        // idmap is the Base64 map of business model and data set ids that cacheIdMap writes when
        // the data set changes.
        this.getModel().setValue("idmap", this.getPageCache().get("idmap"));
    }

    /**
     * Checks whether the dimension area settings are complete.
     *
     * @return true if some information is missing or invalid, false otherwise
     */
    private boolean checkDimAreaInfoCompleted() {
        // Stops at the first problem found. Step 1 parses cachedata_tag: a hidden-dimension config
        // with no member id fails only when the model cache knows that dimension. Every config,
        // hidden ones included, is collected into dimFlexInfo, whose column dimensions feed the
        // main-column check. Step 2 runs only when entrycfgjson_tag is present and checks main
        // columns, business plan forms and duplicate mappings, in that order. A null field skips
        // its step entirely.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        // 1. hidden dimensions of the main form
        String mainDimFlexInfo = (String) this.getModel().getValue("cachedata_tag");
        DimFlexInfo dimFlexInfo = new DimFlexInfo();
        if (mainDimFlexInfo != null) {
            List<TempDimConfig> tempDimConfigList = SerializationUtils.fromJsonStringToList(mainDimFlexInfo, TempDimConfig.class);

            for (TempDimConfig dimConfig : tempDimConfigList) {
                if (TempDimConfigType.HIDEDIM.getValue().equals(dimConfig.getPanel())) {
                    Dimension dimension = orCreate.getDimension(dimConfig.getDimensionNumber());
                    // A hidden dimension that the model cache cannot resolve is not reported, even
                    // when its member is empty.
                    if (StringUtils.isEmpty(dimConfig.getMemberId()) && dimension != null) {
                        this.getView().showTipNotification(ResManager.loadResFormat("\u4e3b\u8868\u5355\u9690\u85cf\u7ef4\u5ea6\u201c%1\u201d\u6210\u5458\u4fe1\u606f\u672a\u586b\u5199\u5b8c\u6574\u3002", "ApplyTemplateMasterEditPlugin_06", "epm-eb-formplugin", dimension.getName()));
                        return true;
                    }
                }

                // Added for every panel type, so getColDims later sees the column dimensions of
                // the main form.
                dimFlexInfo.addDimConfig(dimConfig);
            }
        }

        // 2. column settings
        String columnInfoCache = (String) this.getModel().getValue("entrycfgjson_tag");
        if (columnInfoCache != null) {
            ColumnList columnList = (ColumnList) SerializationUtils.fromJsonString(columnInfoCache, ColumnList.class);
            Collection<BaseColumn> columns = columnList.getColumns();
            if (checkMainFormColumnsInfoCompleted(dimFlexInfo, orCreate, columns)) {
                return true;
            }
            if (checkBizFormInfoCompleted(orCreate, columnList, columns)) {
                return true;
            }
            if (checkColumnDataMapDimension(orCreate, columns)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks that no two main form columns map to the same dimension combination.
     *
     * @param modelCacheHelper model cache
     * @param columns          all columns
     * @return true if a duplicate was found
     */
    private boolean checkColumnDataMapDimension(IModelCacheHelper modelCacheHelper, Collection<BaseColumn> columns) {
        // Only main-category columns that show a mapping take part. Columns with a null mapping,
        // or one the service flags through auditTrailIsNoLeaf, are skipped. The first column whose
        // mapping matches an earlier one is reported. For example, if columns X and Y both map to
        // the same dimension list, Y fails.
        Set<String> dataMapDimensionString = new HashSet<>(16);
        for (BaseColumn column : columns) {
            if (dimAreaCfgService.isShowDataDimensionMappingColumn(column)
                    && ApplyDimAreaPanelEnum.MAIN.getColumnCategory().equals(column.getCategory())) {
                List<DataMapDimension> dataMapDimensions = dimAreaCfgService.getColumnDataMapDimensions(column);
                if (dimAreaCfgService.auditTrailIsNoLeaf(modelCacheHelper,dataMapDimensions) || dataMapDimensions == null){
                    continue;
                }
                // Equality is by the list's toString, so it depends on element order and on how
                // DataMapDimension renders itself. The same dimensions listed in another order
                // count as different.
                if (!dataMapDimensionString.add(dataMapDimensions.toString())) {
                    getView().showTipNotification(ResManager.loadResFormat("\u4e3b\u8868\u5355\u7684\u5217\u201c%1\u201d\u6570\u636e\u5bf9\u5e94\u7ef4\u5ea6\u7684\u7ef4\u5ea6\u7ec4\u5408\u4e0e\u5176\u4ed6\u5217\u5b58\u5728\u91cd\u590d\uff0c\u8bf7\u4fee\u6539\u3002", "ApplyTemplateMasterEditPlugin_07", "epm-eb-formplugin", column.getTitle()));
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Checks the columns of the main form.
     *
     * @param dimFlexInfo  dimension layout of the main form
     * @param orCreate     model cache
     * @param columns      all columns
     * @return true if some information is missing or invalid
     */
    private boolean checkMainFormColumnsInfoCompleted(DimFlexInfo dimFlexInfo, IModelCacheHelper orCreate, Collection<BaseColumn> columns) {
        // Only columns whose category equals the main panel's category are checked, in collection
        // order. Each column needs a non-empty title that no earlier main column used. A
        // row-dimension column needs at least one member range. In a mapping column, every mapped
        // dimension that is also a column dimension of the main form needs a non-empty member id.
        // For example, titles "A", "B", "A" fail at the third column with title "A".
        String category = ApplyDimAreaPanelEnum.MAIN.getColumnCategory();
        Set<String> colDims = dimFlexInfo.getColDims();

        List<BaseColumn> mainFormColumns = columns.stream().filter(e -> category.equals(e.getCategory())).collect(Collectors.toList());
        Set<String> existTitles = new HashSet<>(16);
        for (BaseColumn mainFormColumn : mainFormColumns) {
            String title = mainFormColumn.getTitle();
            if (StringUtils.isEmpty(title)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u4e3b\u8868\u5355\u5217\u7ef4\u5ea6\u7684\u5217\u6807\u9898\u672a\u586b\u5199\u5b8c\u6574\u3002", "ApplyTemplateMasterEditPlugin_09", "epm-eb-formplugin"));
                return true;
            }
            if (!existTitles.add(title)) {
                this.getView().showTipNotification(ResManager.loadResFormat("\u4e3b\u8868\u5355\u5217\u6807\u9898\u201c%1\u201d\u5b58\u5728\u91cd\u590d\u3002", "ApplyTemplateMasterEditPlugin_21", "epm-eb-formplugin",title));
                return true;
            }
            if (mainFormColumn instanceof RowDimensionColumn) {
                RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) mainFormColumn;
                List<DimensionMemberRange> dimensionMemberRanges = rowDimensionColumn.getDimensionMemberRanges();
                if (CollectionUtils.isEmpty(dimensionMemberRanges)) {
                    Dimension dimension = orCreate.getDimension(rowDimensionColumn.getDimNumber());
                    // The tip uses an empty name when the dimension is not in the model cache.
                    this.getView().showTipNotification(ResManager.loadResFormat("\u4e3b\u8868\u5355\u884c\u7ef4\u5ea6\u201c%1\u201d\u6210\u5458\u8303\u56f4\u4fe1\u606f\u672a\u586b\u5199\u5b8c\u6574\u3002", "ApplyTemplateMasterEditPlugin_08", "epm-eb-formplugin", dimension == null ? "" : dimension.getName()));
                    return true;
                }
            }

            if (dimAreaCfgService.isShowDataDimensionMappingColumn(mainFormColumn)) {
                List<DataMapDimension> columnDataMapDimensions = dimAreaCfgService.getColumnDataMapDimensions(mainFormColumn);
                if (columnDataMapDimensions != null) {
                    for (DataMapDimension dataMapDimension : columnDataMapDimensions) {
                        // Mapped dimensions that are not column dimensions of the main form may
                        // leave their member id empty.
                        if (colDims.contains(dataMapDimension.getDimNum()) && IDUtils.isEmptyLong(dataMapDimension.getDimensionRememberId())) {
                            this.getView().showTipNotification(ResManager.loadResFormat("\u4e3b\u8868\u5355\u5217\u7ef4\u5ea6\u201c%1\u201d\u5217\u7684\u7ef4\u5ea6\u6210\u5458\u4fe1\u606f\u672a\u586b\u5199\u5b8c\u6574\u3002", "ApplyTemplateMasterEditPlugin_10", "epm-eb-formplugin", title));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the columns and hidden dimensions of the business plan forms.
     *
     * @param orCreate     model cache
     * @param columnList   column settings
     * @param columns      all columns
     * @return true if some information is missing or invalid
     */
    private boolean checkBizFormInfoCompleted(IModelCacheHelper orCreate, ColumnList columnList, Collection<BaseColumn> columns) {
        // Columns are matched to each business plan table by bizPlanTabKey, and a table with no
        // columns is skipped. A table's hidden dimensions need member ids only when the table has
        // at least one DimensionDataColumn. Each column then gets the same title, row-range and
        // mapping checks as the main form, plus the summary check for number columns. The first
        // failure shows a tip naming the table and returns true.
        List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
        for (BizTableConfig bizTableConfig : bizTableConfigList) {
            String tabKey = bizTableConfig.getTabKey();
            DimFlexInfo dimFlexInfo = bizTableConfig.getDimFlexInfo();
            List<BaseColumn> bizFormColumns = columns.stream().filter(e -> tabKey.equals(e.getBizPlanTabKey())).collect(Collectors.toList());
            if (bizFormColumns.isEmpty()) {
                continue;
            }
            // Decides whether the hidden-dimension members below are required at all for this
            // table.
            boolean existDimensionDataColumn = bizFormColumns.stream().anyMatch(e -> e instanceof DimensionDataColumn);
            Map<String, TempDimConfig> hidDimConfig = dimFlexInfo.getHidDimConfig();
            // hidden dimension members are required when the form has dimension data columns
            Collection<TempDimConfig> hiderDims = hidDimConfig.values();
            for (TempDimConfig dimConfig : hiderDims) {
                if (existDimensionDataColumn && StringUtils.isEmpty(dimConfig.getMemberId())) {
                    Dimension dimension = orCreate.getDimension(dimConfig.getDimensionNumber());
                    this.getView().showTipNotification(ResManager.loadResFormat("\u4e1a\u52a1\u8ba1\u5212\u8868\u5355\u201c%1\u201d\u9690\u85cf\u7ef4\u5ea6\u201c%2\u201d\u6210\u5458\u4fe1\u606f\u672a\u586b\u5199\u5b8c\u6574\u3002", "ApplyTemplateMasterEditPlugin_11", "epm-eb-formplugin", bizTableConfig.getTabName(), dimension == null ? "" : dimension.getName()));
                    return true;
                }
            }

            // Both sets are rebuilt per table, so two tables may share a column title; only
            // duplicates inside one table fail.
            Set<String> existTitles = new HashSet<>(16);
            Set<String> colDims = dimFlexInfo.getColDims();
            for (BaseColumn bizFormColumn : bizFormColumns) {
                String title = bizFormColumn.getTitle();
                if (StringUtils.isEmpty(title)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("\u4e1a\u52a1\u8ba1\u5212\u8868\u5355\u201c%1\u201d\u5217\u7ef4\u5ea6\u6807\u9898\u672a\u586b\u5199\u5b8c\u6574\u3002", "ApplyTemplateMasterEditPlugin_13", "epm-eb-formplugin", bizTableConfig.getTabName()));
                    return true;
                }
                if (!existTitles.add(title)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("\u4e1a\u52a1\u8ba1\u5212\u8868\u5355\u201c%1\u201d\u5217\u6807\u9898\u201c%2\u201d\u5b58\u5728\u91cd\u590d\u3002", "ApplyTemplateMasterEditPlugin_22", "epm-eb-formplugin", bizTableConfig.getTabName(), title));
                    return true;
                }
                if (bizFormColumn instanceof RowDimensionColumn) {
                    RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) bizFormColumn;
                    List<DimensionMemberRange> dimensionMemberRanges = rowDimensionColumn.getDimensionMemberRanges();
                    if (CollectionUtils.isEmpty(dimensionMemberRanges)) {
                        Dimension dimension = orCreate.getDimension(rowDimensionColumn.getDimNumber());
                        this.getView().showTipNotification(ResManager.loadResFormat("\u4e1a\u52a1\u8ba1\u5212\u8868\u5355\u201c%1\u201d\u884c\u7ef4\u5ea6\u201c%2\u201d\u6210\u5458\u8303\u56f4\u4fe1\u606f\u672a\u586b\u5199\u5b8c\u6574\u3002", "ApplyTemplateMasterEditPlugin_12", "epm-eb-formplugin", bizTableConfig.getTabName(),
                                dimension == null ? "" : dimension.getName()));
                        return true;
                    }
                }

                if (dimAreaCfgService.isShowDataDimensionMappingColumn(bizFormColumn)) {
                    List<DataMapDimension> columnDataMapDimensions = dimAreaCfgService.getColumnDataMapDimensions(bizFormColumn);
                    if (columnDataMapDimensions != null) {
                        for (DataMapDimension dataMapDimension : columnDataMapDimensions) {
                            if (colDims.contains(dataMapDimension.getDimNum()) && IDUtils.isEmptyLong(dataMapDimension.getDimensionRememberId())) {
                                this.getView().showTipNotification(ResManager.loadResFormat("\u4e1a\u52a1\u8ba1\u5212\u8868\u5355\u201c%1\u201d\u5217\u7ef4\u5ea6\u201c%2\u201d\u5217\u7684\u7ef4\u5ea6\u6210\u5458\u4fe1\u606f\u672a\u586b\u5199\u5b8c\u6574\u3002", "ApplyTemplateMasterEditPlugin_14", "epm-eb-formplugin", bizTableConfig.getTabName(), title));
                                return true;
                            }
                        }
                    }
                }

                // A summarized number column must name its counterpart column through hcolumnkey;
                // an empty key fails.
                if (bizFormColumn instanceof NumberColumn) {
                    NumberColumn numberColumn = (NumberColumn) bizFormColumn;
                    // a summarized number column needs its budget column
                    if (numberColumn.isIssummary() && StringUtils.isEmpty(numberColumn.getHcolumnkey())) {
                        this.getView().showTipNotification(ResManager.loadResFormat("\u4e1a\u52a1\u8ba1\u5212\u8868\u5355\u201c%1\u201d\u5217\u7ef4\u5ea6\u201c%2\u201d\u5217\u7684\u5bf9\u5e94\u9884\u7b97\u4fe1\u606f\u5217\u672a\u586b\u5199\u5b8c\u6574\u3002", "ApplyTemplateMasterEditPlugin_27", "epm-eb-formplugin", bizTableConfig.getTabName(), title));
                        return true;
                    }
                }

            }

        }
        return false;
    }

    /**
     * Writes the cached key set as JSON into the operation option variable oldColumnKeys; an empty
     * cache yields an empty JSON set.
     */
    private void addOldColumnKeysToParam(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        operate.getOption().setVariableValue("oldColumnKeys", SerializationUtils.toJsonString(getOldColumnKeys()));
    }

    /**
     * Caches the keys of the current columns and, after a save, passes them to the dimension area page.
     *
     * @param isAfterSave whether called after a save
     */
    private void cacheOldColumnKeys(boolean isAfterSave) {
        // Takes the key of every column in entrycfgjson_tag, so a null or empty field yields an
        // empty set. The set is stored as JSON under oldColumnKeys in the page cache. Because this
        // runs at bind and after each successful save, the next save sends the keys as of the last
        // load or save.
        String value = (String) this.getModel().getValue("entrycfgjson_tag");
        Set<String> oldColumnKeys;
        if (StringUtils.isEmpty(value)) {
            oldColumnKeys = new HashSet<>(0);
        } else {
            ColumnList columnList = (ColumnList) SerializationUtils.fromJsonString(value, ColumnList.class);
            Collection<BaseColumn> columns = columnList.getColumns();
            oldColumnKeys = columns.stream().map(BaseColumn::getKey).collect(Collectors.toSet());
        }
        String jsonString = SerializationUtils.toJsonString(oldColumnKeys);

        this.getPageCache().put("oldColumnKeys", jsonString);

        // After a save the child page gets the same JSON through a cacheOldColumnKeys command, so
        // both pages share one baseline.
        if (isAfterSave) {
            CommandParam commandParam = new CommandParam("eb_applytemplate", "eb_applytemplate_dimarea",
                    "cacheOldColumnKeys", new Object[]{jsonString});

            sendMsg(this.getView(), commandParam);
        }
    }

    /**
     * Both commands carry the new JSON at index 0 and a Boolean changed flag at index 1. The flag
     * is applied after setValue, so the value the dimension area page sent is the one that stays.
     * Publish checks this flag for unsaved edits.
     */
    @Override
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        // column settings changed on the dimension area page
        if ("updateColumnList".equals(operation)) {
            List<Object> param = com.getParam();
            this.getModel().setValue("entrycfgjson_tag", param.get(0));
            this.getModel().setDataChanged((Boolean) param.get(1));
        }
        // main panel dimension settings changed on the dimension area page
        else if ("updateMainPanelDimInfo".equals(operation)) {
            List<Object> param = com.getParam();
            this.getModel().setValue("cachedata_tag", param.get(0));
            this.getModel().setDataChanged((Boolean) param.get(1));
        }
    }

    /**
     * Returns an empty set when nothing is cached yet; otherwise the JSON is read back as a raw
     * Set cast to Set<String>.
     */
    private Set<String> getOldColumnKeys() {
        String cache = this.getPageCache().get("oldColumnKeys");
        if (StringUtils.isEmpty(cache)) {
            return new HashSet<>(16);
        } else {
            return (Set<String>) SerializationUtils.fromJsonString(cache, Set.class);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The data set F7 is filtered by beforeF7Select in this class, and tbmain toolbar clicks
        // go to beforeItemClick and itemClick.
        BasedataEdit basedataEdit = this.getControl("dataset");
        basedataEdit.addBeforeF7SelectListener(this);
        addItemClickListeners("tbmain");
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        this.checkTemplateDeleted();

        String name = e.getProperty().getName();
        if ("dataset".equals(name)) {
            dataSetPropertyChanged();
        } else if ("name".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObject dataEntity = changeSet[0].getDataEntity();
            String nameStr = dataEntity.getString("name");
            this.checkIllegalCharacter(nameStr, false);
        }
    }

    /**
     * Null or empty names pass. Every match is appended in order, duplicates kept, so "a?b*c?"
     * collects "?*?". With isSave true a KDBizException aborts the caller; otherwise only a tip is
     * shown.
     */
    private void checkIllegalCharacter(String nameStr, Boolean isSave) {
        if (StringUtils.isEmpty(nameStr)) {
            return;
        }
        // Forbidden set: backslash, slash, question mark, asterisk, both square brackets, colon
        // and several further characters written as Unicode escapes.
        String regex = "[\\\\/\\?\\*\\[\\]\u3010\u3011\u3001:\uff1f\uff1a]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(nameStr);
        StringBuilder specialChars = new StringBuilder();

        while (matcher.find()) {
            specialChars.append(matcher.group());
        }

        if (specialChars.length() > 0) {
            if (isSave) {
                throw new KDBizException(
                        ResManager.loadResFormat("\u540d\u79f0\u201c%1\u201d\u4e2d\u4e0d\u80fd\u5305\u542b\u201c%2\u201d\u7279\u6b8a\u7b26\u53f7\u3002",
                                "ApplyTemplateMasterEditPlugin_25", "epm-eb-formplugin", nameStr, specialChars.toString()));
            } else {
                this.getView().showTipNotification(
                        ResManager.loadResFormat("\u540d\u79f0\u201c%1\u201d\u4e2d\u4e0d\u80fd\u5305\u542b\u201c%2\u201d\u7279\u6b8a\u7b26\u53f7\u3002",
                                "ApplyTemplateMasterEditPlugin_25", "epm-eb-formplugin", nameStr, specialChars.toString()));
            }
        }
    }

    /**
     * Clearing the data set does nothing. Otherwise the id map is rebuilt and both JSON fields are
     * cleared, because their settings belong to the previous data set. They are cleared before the
     * child page opens, so it starts with empty panel and column settings.
     */
    private void dataSetPropertyChanged() {
        Long dateSetId = this.getDateSetId();

        if (IDUtils.isEmptyLong(dateSetId)) {
            return;
        }
        this.cacheIdMap(dateSetId);
        this.getModel().setValue("cachedata_tag", null);
        this.getModel().setValue("entrycfgjson_tag", null);

        this.openDimAreaSettingForm(dateSetId);
    }

    /**
     * The two ids are stored as strings; a data set without a business model stores String.valueOf
     * of whatever the cache returns. beforeDoSave later copies this entry into the idmap field.
     */
    private void cacheIdMap(Long dateSetId) {
        Long bizModelId = ModelCacheContext.getOrCreate(getModelId()).getBusModelByDataSet(dateSetId);
        Map<String, String> idMap = new HashMap<>(2);
        idMap.put("businessModelId", String.valueOf(bizModelId));
        idMap.put("dataSetId", String.valueOf(dateSetId));
        this.getView().getPageCache().put("idmap", SerializationUtils.serializeToBase64(idMap));
    }

    /**
     * The pagePool entry is reset to an empty JSON map before the child page id is obtained. The
     * child then receives the model id, the data set id and the current contents of both JSON
     * fields, and is shown inside the dimareaflex container, replacing any earlier instance there.
     */
    private void openDimAreaSettingForm(Long dateSetId) {
        this.getPageCache().put("pagePool", SerializationUtils.toJsonString(new HashMap()));
        String pageId = getPageIdAndCache(this.getPageCache(), "eb_applytemplate_dimarea");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setPageId(pageId);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("dataSet", dateSetId);
        showParameter.setCustomParam("panelDimInfo", this.getModel().getValue("cachedata_tag"));
        showParameter.setCustomParam("entryColumnInfo", this.getModel().getValue("entrycfgjson_tag"));

        showParameter.setFormId("eb_applytemplate_dimarea");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("dimareaflex");
        this.getView().showForm(showParameter);
    }

    /**
     * Only data sets belonging to the current model can be picked; if no model is set, the filter
     * compares against 0.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, (String) null));
        }
    }

    /**
     * Closing is exempt so a template deleted elsewhere can still be closed; any other toolbar
     * item throws through the deleted check.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (!"bar_close".equals(itemKey)) {
            this.checkTemplateDeleted();
        }
    }

    /**
     * Only btn_basecfg has handling here; other items rely on their bound operations.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equals(key, "btn_basecfg")) {
            this.openBaseCfgPage();
        }
    }

    /**
     * Requires a saved record, otherwise a tip is shown. cachedata_tag is parsed as a list of maps
     * and split by their panel value into row-dimension and hidden-dimension lists. Non-empty data
     * is assumed, since the stream runs on the parsed list directly. The config page opens in a
     * new main tab, and its page id is this page id plus the template id, so the same template
     * always maps to the same page id. Its parent page is this form's parent, not this form.
     */
    private void openBaseCfgPage() {
        this.checkTemplateDeleted();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long templateId = dataEntity.getLong("id");
        if (IDUtils.isEmptyLong(templateId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u4fdd\u5b58\u5355\u636e\u3002", "ApplyTemplateMasterEditPlugin_15", "epm-eb-formplugin"));
            return;
        }
        List<Map<String, String>> allList = SerializationUtils.fromJsonString((String) this.getModel().getValue("cachedata_tag"), List.class);
        List<Map<String, String>> rowList = allList.stream().filter(a -> StringUtils.equals(a.get("panel"), TempDimConfigType.ROWDIM.getValue())).collect(Collectors.toList());
        List<Map<String, String>> hideList = allList.stream().filter(a -> StringUtils.equals(a.get("panel"), TempDimConfigType.HIDEDIM.getValue())).collect(Collectors.toList());
        String templateName = dataEntity.getString("name");

        String caption = ResManager.loadResFormat("%1-\u6a21\u677f\u57fa\u7840\u8bbe\u7f6e", "ApplyTemplateMasterEditPlugin_16", "epm-eb-formplugin",
                templateName == null ? "" : templateName);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_applytemplatecfg");
        formShowParameter.setShowTitle(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("rowDims", rowList);
        formShowParameter.setCustomParam("hideDims", hideList);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("datasetId", getDateSetId());
        formShowParameter.setCaption(caption);
        formShowParameter.setPageId(this.getView().getPageId() + templateId);
        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        formShowParameter.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Runs only when an operation result exists and reports success. Publish already wrote its
     * status in beforeDoOperation, so here it only refreshes the child page. Cancel-publish does
     * its reference check and status change here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (null != args.getOperationResult() && args.getOperationResult().isSuccess()) {
            if ("save".equals(operateKey)) {
                this.afterSave();
            } else if ("cancelprepublish".equals(operateKey)) {
                this.afterCancelPublish();
            } else if ("bar_publish".equals(operateKey)) {
                this.afterPublish();
            }
        }
    }

    /**
     * Refreshes the dimension area panels, since their behaviour may depend on the new status.
     */
    private void afterPublish() {
        this.sendMsgReloadDimPanelData();
    }

    /**
     * Asks the dimension area page to reload its panel data.
     */
    private void sendMsgReloadDimPanelData() {
        // Sends reloadDimPanelData with no arguments from this form to the
        // eb_applytemplate_dimarea page.
        CommandParam commandParam = new CommandParam("eb_applytemplate", "eb_applytemplate_dimarea",
                "reloadDimPanelData", new Object[0]);
        sendMsg(this.getView(), commandParam);
    }

    /**
     * Cancels the publication unless the template is referenced by a report scheme.
     */
    private void afterCancelPublish() {
        // Loads every report scheme of the model, then the template-org rows of those schemes. It
        // collects the names of schemes whose row points at this template id, skipping rows with a
        // missing scheme or template. Any match blocks the change with an error and leaves the
        // status as is. Otherwise status "0" is stored, which also deletes rule relations, and the
        // child page is reloaded.
        QFilter filter = new QFilter("model", "=", this.getModelId());
        long pkValue = this.getModel().getDataEntity().getLong("id");
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("eb_rptscheme", filter.toArray());
        Set<Object> idsObjs = schemes.keySet();
        List<Long> schemeIds = idsObjs.stream().map(t -> Long.valueOf(t.toString())).collect(Collectors.toList());
        QFilter filter1 = new QFilter("scheme.id", "in", schemeIds);
        Map<Object, DynamicObject> templateOrgMap = BusinessDataServiceHelper.loadFromCache("eb_templateorg", filter1.toArray());
        // The set removes duplicate scheme names, and the joined list has no fixed order.
        Set<String> schemeNames = new HashSet<>(16);
        if (templateOrgMap != null) {
            for (DynamicObject value : templateOrgMap.values()) {
                if (value == null) {
                    continue;
                }
                DynamicObject scheme = value.getDynamicObject("scheme");
                if (scheme == null) {
                    continue;
                }
                String name = scheme.getString("name");
                DynamicObject applyTemplate = value.getDynamicObject("applytemplate");
                if (applyTemplate == null) {
                    continue;
                }
                long id = applyTemplate.getLong("id");
                if (pkValue == id) {
                    schemeNames.add(name);
                    continue;
                }
            }
        }
        if (CollectionUtils.isNotEmpty(schemeNames)) {
            String info = String.join(",", schemeNames);
            this.getView().showErrorNotification(
                    ResManager.loadResFormat("\u8be5\u6a21\u677f\u5df2\u7ecf\u88ab\u4ee5\u4e0b\u65b9\u6848\u5f15\u7528:[%1],\u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c\u3002", "ApplyTemplateMasterEditPlugin_17", "epm-eb-formplugin", info));
        } else {
            updateBizStatus("0");
            this.sendMsgReloadDimPanelData();
            getView().showSuccessNotification(ResManager.loadKDString("\u53d6\u6d88\u53d1\u5e03\u6210\u529f\u3002", "ApplyTemplateMasterEditPlugin_18", "epm-eb-formplugin"));
        }
    }

    /**
     * For a published template, checks the variables used by it against the report schemes that reference it.
     *
     * @param columnList   column settings
     */
    private void checkVarSetAfterSave(ColumnList columnList) {
        // Does nothing unless the stored status equals the published value and column settings
        // exist. Variables are gathered per dimension number from the columns and all dimension
        // configs. They are then compared with the variables of each report scheme assignment that
        // references this template. All resulting messages are joined by newlines into one tip, a
        // warning only, since the save has already happened.
        DynamicObject obj = this.getModel().getDataEntity();
        int templateStatus = obj.getInt("templatestatus");
        if (ApplyTempStatusEnum.PUBLISH.getValue() != templateStatus || columnList == null) {
            return;
        }
        Map<String, Set<String>> varInfo = new HashMap<>(16);
        String dimConfigStr = (String) this.getModel().getValue("cachedata_tag");
        List<TempDimConfig> allDimConfig = SerializationUtils.fromJsonStringToList(dimConfigStr, TempDimConfig.class);
        // 1. collect the variables used by the template
        TemplateVarCommonUtil.selectApplyTempVarInfo(columnList, allDimConfig, varInfo);
        if (varInfo.isEmpty()) {
            return;
        }
        Map<String, List<String>> varInfoList = new HashMap<>(varInfo.size());
        // Each variable set is copied into a list because the comparison utility takes lists per
        // dimension.
        varInfo.forEach((dimNum, vars) -> varInfoList.put(dimNum, new ArrayList<>(vars)));

        // 2. compare with the variables of the referencing scheme assignments
        Map<Long, Map<String, List<String>>> refRptSchemeAssignVars = TemplateVarUtil.getRefRptSchemeVars(Collections.singletonList(obj.getLong("id")));
        // Assignment ids are mapped to a display text used inside each message's scheme label.
        Map<Long, String> schemeAssignInfo = ReportSchemeAssignService.getInstance().getSchemeAssignInfoUseOfTip(refRptSchemeAssignVars.keySet());
        StringBuilder sb = new StringBuilder();
        refRptSchemeAssignVars.forEach((assignId, dimVarInfo) -> {
            String errMessage = TemplateVarCommonUtil.checkVarAndRetErrMessage(dimVarInfo, varInfoList, ResManager.loadResFormat("\u7f16\u5236\u65b9\u6848\u201c%1\u201d",
                    "ApplyTemplateMasterEditPlugin_19", "epm-eb-formplugin", schemeAssignInfo.get(assignId)), null);
            if (StringUtils.isNotEmpty(errMessage)) {
                sb.append(errMessage).append("\n");
            }
        });
        if (sb.length() > 0) {
            this.getView().showTipNotification(sb.toString());
        }
    }

    /**
     * Skips everything when the saved entity lacks an id or number. Data init configuration is
     * updated for every saved template. Default configuration, the refreshed column-key baseline
     * and the variable check all need column settings, so they run only when entrycfgjson_tag is
     * non-empty.
     */
    private void afterSave() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long templateId = dataEntity.getLong("id");
        String templateNumber = dataEntity.getString("number");
        if (IDUtils.isEmptyLong(templateId) || StringUtils.isEmpty(templateNumber)) {
            return;
        }
        ApplyTemplateDimCfgService.getInstance().updateDataInitCfg(templateId);
        String entryCfgJsonTag = (String) getModel().getValue("entrycfgjson_tag");
        if (StringUtils.isNotEmpty(entryCfgJsonTag)) {
            ColumnList columnList = SerializationUtils.fromJsonString(entryCfgJsonTag, ColumnList.class);
            ApplyTemplateCfgService.getInstance().createDefaultCfg(templateId, templateNumber,
                    columnList, getModelId());
            // The baseline is refreshed only after a successful save, so a cancelled save keeps
            // the previous keys.
            cacheOldColumnKeys(true);
            checkVarSetAfterSave(columnList);
        }
        // the data set cannot be changed once the template is saved
        this.getView().setEnable(false, "dataset");
    }

    /**
     * For a saved record its own id is excluded, so re-saving unchanged does not count as a clash;
     * a new record has id null or 0 and is not excluded. For example, number "T01" in model 5
     * exists only if another template in model 5 already uses "T01".
     */
    private boolean checkNumberExist(String number) {
        Long modelId = this.getModelId();
        QFilter qf1 = new QFilter("number", "=", number);
        QFilter qf2 = new QFilter("model", "=", modelId);
        Object id = this.getModel().getValue("id");
        if (id != null && (Long) id != 0L) {
            qf1.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists("eb_applytemplate", new QFilter[]{qf1, qf2});
    }

    /**
     * Throws if the saved template no longer exists.
     */
    private void checkTemplateDeleted() {
        // Unsaved records have an empty id and are never checked; a saved id missing from
        // eb_applytemplate throws, aborting the current handler.
        Long id = this.getModel().getDataEntity().getLong("id");
        if (IDUtils.isNotEmptyLong(id)) {
            boolean exists = QueryServiceHelper.exists("eb_applytemplate", id);
            if (!exists) {
                throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u6a21\u677f\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u5df2\u7ecf\u88ab\u5220\u9664\u3002",
                        "ApplyTemplateMasterEditPlugin_20", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Returns 0 when no model is set; otherwise the field holds a DynamicObject and its id is
     * read.
     */
    private Long getModelId() {
        Object value = this.getModel().getValue("model");
        if (value == null) {
            return 0L;
        } else {
            return ((DynamicObject) value).getLong("id");
        }
    }

    /**
     * Returns 0 when no data set is chosen; callers test the result with the IDUtils empty checks.
     */
    private Long getDateSetId() {
        Object value = this.getModel().getValue("dataset");
        if (value == null) {
            return 0L;
        } else {
            return ((DynamicObject) value).getLong("id");
        }
    }
}

/*
 * Drives the dimension-area editor of an apply template: a main-form panel and one panel per
 * business-plan tab, each with hidden, row and column dimension areas filled from a fixed pool of
 * preset controls, plus a card entry listing the template's columns. All state is JSON in the page
 * cache: the column list, the main layout, the current tab key, per-panel maps between dimensions
 * and controls, and the keys of saved columns. Each handler reads that state, changes it, writes
 * it back, and then rebuilds the controls through loadDimFlexInfo or reloadColumns. Column-list
 * and main-layout writes are also sent to the parent template page with sendMsg.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimAreaCfgService;
import kd.epm.eb.business.memberf7.NewF7Utils;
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
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.ApplyTemplateConstant;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.enums.MetricDatatypeEnum;
import kd.epm.eb.common.enums.ApplyDimAreaPanelEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 申报模板的维度区插件
 */
public class ApplyTemplateDimAreaEditPlugin extends AbstractFormPlugin implements ApplyTemplateConstant, SubPage,
        RowClickEventListener {


    /**
     * Dimension numbers put on the row panel when a default layout is built from the data set. A
     * dimension in neither this list nor defaultColDims goes to the hidden panel.
     */
    private static final List<String> defaultRowDims = Arrays.asList("Account", "Entity");

    /**
     * Dimension numbers put on the column panel in a default layout. getDataSetDefaultDimFexInfo
     * checks the row list first, so a number listed in both would end up as a row dimension.
     */
    private static final List<String> defaultColDims = Arrays.asList("AuditTrail", "DataType", "Period", "Metric");

    /**
     * Shared service that supplies default members, default columns, data-map dimensions of a
     * column, new column keys and drop-message parsing. It is used by most of the handlers below.
     */
    private static final ApplyTemplateDimAreaCfgService dimAreaCfgService = ApplyTemplateDimAreaCfgService.getInstance();

    /**
     * Logger, written to only when cloning a column for a copy fails.
     */
    private static final Log log = LogFactory.getLog(ApplyTemplateDimAreaEditPlugin.class);

    /**
     * Registers every listener up front, because the controls that show dimensions are reused from
     * a fixed preset pool and their meaning is only decided when a panel is loaded. Row clicks on
     * both card entries change the focused row, which getSelectColDimColumnKey later reads to find
     * the column being edited.
     */
    @Override
    public void registerListener(EventObject e) {
        // The parent class must register its own listeners before this class adds any.
        super.registerListener(e);
        Tab bizPlanFormTab = this.getControl("bizplan_formtab");
        // Selecting a business-plan tab reloads that tab's own dimension panel. The tab control is
        // rebuilt by buildBizPlanTabs but keeps this key, so the listener survives rebuilds.
        bizPlanFormTab.addTabSelectListener(this::bizPlanFormTabSelected);
        this.addItemClickListeners("main_toolbar", "main_entrytoolbar", "biz_toolbar", "biz_entrytoolbar");
        addClickListeners();
        CardEntry mainEntry = this.getControl(ApplyDimAreaPanelEnum.MAIN.getColEntry());
        mainEntry.addRowClickListener(this);
        CardEntry bizEntry = this.getControl(ApplyDimAreaPanelEnum.BIZ.getColEntry());
        bizEntry.addRowClickListener(this);
    }

    /**
     * Collects the key of every clickable control and registers them in one call. This covers the
     * 30 preset slots for each of the three dimension panels on both forms, the five tab buttons
     * and the column-title field of each card entry.
     */
    private void addClickListeners() {
        Set<String> controlKeys = new HashSet<>(16);
        // 主表单面板
        controlKeys.addAll(getPresetControlKeys(ApplyDimAreaPanelEnum.MAIN, TempDimConfigType.HIDEDIM));
        controlKeys.addAll(getPresetControlKeys(ApplyDimAreaPanelEnum.MAIN, TempDimConfigType.ROWDIM));
        controlKeys.addAll(getPresetControlKeys(ApplyDimAreaPanelEnum.MAIN, TempDimConfigType.COLDIM));
        // 业务计划表单面板
        controlKeys.addAll(getPresetControlKeys(ApplyDimAreaPanelEnum.BIZ, TempDimConfigType.HIDEDIM));
        controlKeys.addAll(getPresetControlKeys(ApplyDimAreaPanelEnum.BIZ, TempDimConfigType.ROWDIM));
        controlKeys.addAll(getPresetControlKeys(ApplyDimAreaPanelEnum.BIZ, TempDimConfigType.COLDIM));
        // The five tab buttons are routed by key in click. Only add, edit, delete, sort and copy
        // have handlers there.
        controlKeys.add("add_bizplan"); // 添加业务计划表单页签
        controlKeys.add("edit_bizplan"); // 编辑业务计划表单页签
        controlKeys.add("del_bizplan"); // 删除业务计划表单页签
        controlKeys.add("sort_bizplan"); // 排序业务计划表单页签
        controlKeys.add("copy_bizplan"); // 复制业务计划表单页签
        // 列单据体编辑
        controlKeys.add(ApplyDimAreaPanelEnum.MAIN.getColEntryColumnName());
        controlKeys.add(ApplyDimAreaPanelEnum.BIZ.getColEntryColumnName());
        this.addClickListeners(controlKeys.toArray(new String[0]));
    }

    /**
     * 选中某个业务计划表单页签
     *
     * @param event 业务计划表单页签事件
     */
    private void bizPlanFormTabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        // The full reload is needed because each tab has its own layout and its own cached map
        // between dimensions and controls.
        loadBizPlanInfo(tabKey);
    }

    /**
     * 加载业务计划表单页签信息
     *
     * @param bizPlanTabKey 业务计划表单页签key
     */
    private void loadBizPlanInfo(String bizPlanTabKey) {
        // The key is cached before anything else, because getFormColumnInfo, getDimToControlKeyMap
        // and getCurPanelDimInfo all read the current tab key from the cache.
        cacheCurBizPlanTabKey(bizPlanTabKey);
        ColumnList columnList = getCacheColumnInfo();
        BizTableConfig bizTableConfig = columnList.getBizTableConfig(bizPlanTabKey);
        if (bizTableConfig != null) {
            DimFlexInfo dimFlexInfo = bizTableConfig.getDimFlexInfo();
            loadDimFlexInfo(dimFlexInfo, ApplyDimAreaPanelEnum.BIZ, columnList);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initPageInfo();
    }

    /**
     * 页面初始化数据
     */
    private void initPageInfo() {
        Long dateSetId = getDateSetId();
        // IDUtils.isEmptyLong treats a missing id as empty, so a form opened without the dataSet
        // parameter fails here instead of drawing empty panels.
        if (IDUtils.isEmptyLong(dateSetId)) {
            throw new KDBizException(ResManager.loadKDString("数据集为空。", "ApplyTemplateDimAreaEditPlugin_01", "epm-eb-formplugin", new Object[0]));
        }
        // 根据数据集加载维度区信息
        DimFlexInfo mainPanelDimInfo = getInitMainDimFexInfo();
        // The main layout must be built first. getInitColumnList needs it to create the default
        // main columns, and createDefaultBizPlanTabConfig reads it back from the cache written by
        // getInitMainDimFexInfo.
        ColumnList columnList = getInitColumnList(mainPanelDimInfo);
        loadFormDimFlexInfo(mainPanelDimInfo, columnList);
    }

    /**
     * Draws the main panel, makes the business-plan area visible and rebuilds its tabs. dealMsg
     * follows this with an explicit loadBizPlanInfo so the current tab's panel is drawn.
     */
    private void loadFormDimFlexInfo(DimFlexInfo mainPanelDimInfo, ColumnList columnList) {
        // 主表单维度区面板
        loadDimFlexInfo(mainPanelDimInfo, ApplyDimAreaPanelEnum.MAIN, columnList);
        // 业务计划表单维度区面板
        this.getView().setVisible(true, "bizplanformflex");
        buildBizPlanTabs(columnList.getBizTableConfigList());
    }

    /**
     * Gets the starting column list in one of two ways. For an existing template it deserializes
     * the entryColumnInfo form parameter and makes the first tab current. For a new template it
     * builds an empty list with default main columns and one default business-plan tab.
     */
    private ColumnList getInitColumnList(DimFlexInfo mainPanelDimInfo) {
        String columnListInfo = (String) this.getCustomFormParam("entryColumnInfo");
        ColumnList columnList;
        if (StringUtils.isNotEmpty(columnListInfo)) {
            columnList = SerializationUtils.fromJsonString(columnListInfo, ColumnList.class);
            List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
            if (CollectionUtils.isNotEmpty(bizTableConfigList)) {
                // buildBizPlanTabs later selects this tab, because it is the cached current key
                // and it is present in the list.
                cacheCurBizPlanTabKey(bizTableConfigList.get(0).getTabKey());
            }

        } else {
            // A new ColumnList gets empty placeholders for both preview entries, matching what
            // getCacheColumnInfo creates when the cache is empty.
            columnList = new ColumnList();
            Map<String, String> entityInfoMap = columnList.getEntityinfomap();
            entityInfoMap.put(ApplyDimAreaPanelEnum.MAIN.getShowEntryKey(), "");
            entityInfoMap.put(ApplyDimAreaPanelEnum.BIZ.getShowEntryKey(), "");

            // 构造主界面的指标或维度字段
            Long dateSetId = getDateSetId();

            IModelCacheHelper cacheHelper = getIModelCacheHelper();
            // The empty set passed in is the set of existing keys, so the default main columns may
            // take any key.
            List<BaseColumn> defaultColumns = dimAreaCfgService.getDefaultMainFormColumns(cacheHelper, dateSetId,
                    mainPanelDimInfo, ApplyDimAreaPanelEnum.MAIN.getColumnCategory(), new HashSet<>(16));
            columnList.getColumns().addAll(defaultColumns);
            // 构造业务计划子表单配置信息
            createDefaultBizPlanTabConfig(columnList);
        }
        // The false flag goes to the parent with the initial list, so loading is not sent as a
        // user change. Every later change passes true.
        cacheColumnInfo(columnList, false);
        // 保存旧列的列key信息
        initCacheOldColumnKeys(columnList);
        return columnList;
    }

    /**
     * 通过维度动态构建业务计划页签。
     *
     * @param bizTableConfigList 业务计划表单配置信息
     */
    private void buildBizPlanTabs(List<BizTableConfig> bizTableConfigList) {
        Tab tabEdit = this.getControl("bizplan_formtab");
        TabAp tabap = new TabAp();
        tabap.setKey(tabEdit.getKey());
        // A grow value of 0 keeps the tab strip from stretching to fill its container.
        tabap.setGrow(0);
        if (CollectionUtils.isEmpty(bizTableConfigList)) {
            Map<String, Object> features = tabap.createControl();
            this.getView().updateControlMetadata(tabap.getKey(), features);
            return;
        }
        // Collects the keys of the tabs drawn, so the cached current key can be checked against
        // them below.
        Set<String> tabKeys = new HashSet<>(bizTableConfigList.size());
        for (BizTableConfig bizTableConfig : bizTableConfigList) {
            String tabKey = bizTableConfig.getTabKey();
            String tabName = bizTableConfig.getTabName();
            TabPageAp page = new TabPageAp();
            page.setKey(tabKey);
            page.setName(new LocaleString(tabName));
            tabap.getItems().add(page);
            tabKeys.add(tabKey);
        }
        Map<String, Object> features = tabap.createControl();
        // The busy tip is sent only in the zh_CN locale.
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "ApplyTemplateDimAreaEditPlugin_02", "epm-eb-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata(tabap.getKey(), features);

        // Keeps the cached current tab when it still exists, otherwise selects the first one. For
        // example, after the current tab is deleted its key is gone from tabKeys, so the first
        // remaining tab is selected and activated.
        String curBizPlanTabKey = getCurBizPlanTabKey();
        String selectTabKey = tabKeys.contains(curBizPlanTabKey) ?
                curBizPlanTabKey : bizTableConfigList.get(0).getTabKey();
        tabEdit.selectTab(selectTabKey);
        tabEdit.activeTab(selectTabKey);
    }

    /**
     * Builds a default layout with one config for each dimension of the data set, in the order the
     * model cache returns them. Each config gets the dimension's id, number, name, sign, panel,
     * key and default member.
     */
    private DimFlexInfo getDataSetDefaultDimFexInfo(Long dataSetId) {
        // 根据数据集加载默认信息
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        List<Dimension> dimensionListObj = modelCacheHelper.getDimensionList(dataSetId);
        DimFlexInfo dimFlexInfo = new DimFlexInfo();
        int index = 0;
        for (Dimension dimension : dimensionListObj) {
            String dimNumber = dimension.getNumber();
            TempDimConfig dimConfig = new TempDimConfig();
            // The sign is the member tree model that SysDimensionEnum maps to this dimension
            // number.
            dimConfig.setSign(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber));
            dimConfig.setDimensionId(dimension.getId().toString());
            dimConfig.setDimensionNumber(dimension.getNumber());
            dimConfig.setFlag(dimension.getName());
            TempDimConfigType dimFlexType;
            if (defaultRowDims.contains(dimNumber)) {
                dimFlexType = TempDimConfigType.ROWDIM;
            } else if (defaultColDims.contains(dimNumber)) {
                dimFlexType = TempDimConfigType.COLDIM;
            } else {
                dimFlexType = TempDimConfigType.HIDEDIM;
            }
            dimConfig.setPanel(dimFlexType.getValue());
            // The index runs across all dimensions, not per panel, so keys are unique across
            // panels. For example, a fourth dimension that is not in either default list gets the
            // hidden type's number followed by 3.
            dimConfig.setKey(dimFlexType.getNumber() + index++);
            // Each dimension starts with the default member chosen by the service, so a freshly
            // placed hidden dimension already has a value to show.
            dimAreaCfgService.setDefaultMember(dimConfig, dimension);
            dimFlexInfo.addDimConfig(dimConfig);
        }
        return dimFlexInfo;
    }

    /**
     * Rebuilds the saved main layout from the panelDimInfo form parameter. Returns null when the
     * parameter is missing or empty, which tells getInitMainDimFexInfo to fall back to the
     * data-set defaults.
     */
    private DimFlexInfo getMainDimFexInfoByFormCustomParam() {
        String panelDimInfo = (String) getFormCustomParam("panelDimInfo");
        if (StringUtils.isEmpty(panelDimInfo)) {
            return null;
        }

        List<TempDimConfig> tempDimConfigList = SerializationUtils.fromJsonStringToList(panelDimInfo, TempDimConfig.class);
        DimFlexInfo dimFlexInfo = new DimFlexInfo();
        // Configs are added in saved order; each config keeps the panel value it was saved with.
        for (TempDimConfig dimConfig : tempDimConfigList) {
            dimFlexInfo.addDimConfig(dimConfig);
        }
        return dimFlexInfo;
    }

    /**
     * Fills the column card entry first and then writes the row-dimension column titles into the
     * row panel. Both use the map between dimensions and controls built for this panel.
     */
    private void loadColumnsData(DimFlexInfo panelDimInfo, Collection<BaseColumn> columns, Map<String, String> dimToControlKeyMapping,
                                 ApplyDimAreaPanelEnum dimAreaPanelEnum) {

        loadColDimColumns(panelDimInfo, columns, dimToControlKeyMapping, dimAreaPanelEnum);
        loadRowDimensionColumns(columns, dimToControlKeyMapping, dimAreaPanelEnum);
    }

    /**
     * Rebuilds one card-entry row for each column that is not a row-dimension column, in the given
     * order. Each row shows the column title and key, any mapped dimension members in the row's
     * column-panel controls, and the formula text when there is one. The model is changed inside
     * beginInit and endInit, so filling rows does not raise propertyChanged.
     */
    private void loadColDimColumns(DimFlexInfo panelDimInfo, Collection<BaseColumn> columns,
                                   Map<String, String> dimToControlKeyMapping,
                                   ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        String entryKey = dimAreaPanelEnum.getColEntry();
        String colEntryColumnNameKey = dimAreaPanelEnum.getColEntryColumnName();
        String colEntryColumnKey = dimAreaPanelEnum.getColEntryColumnKey();
        String formulaControlKey = dimAreaPanelEnum.getFormulaControlKey();
        // Maps column key to title, used to show formulas with titles. Collectors.toMap throws on
        // two columns with the same key or on a null title, so keys must be unique within the
        // panel's column list.
        Map<String, String> columnTitle = columns.stream().collect(Collectors.toMap(BaseColumn::getKey, BaseColumn::getTitle));


        Set<String> colDims = panelDimInfo.getColDims();
        // Matches a bracketed token that contains no "]" inside, from "[" up to the first "]".
        // With "[e_1]" the match is "[e_1]".
        String regex = "\\[([^]]*)]";
        Pattern pattern = Pattern.compile(regex);
        Set<String> oldColumnKeys = getOldColumnKeys();
        // Status and the rule switch are read once, before the loop, and applied to every row.
        boolean isSaveStatus = isSaveStatus();
        boolean applybillruleswitch = CommonUtils.applybillruleswitch(getModelId());
        // Row-dimension columns are excluded here, because they appear as titles in the row panel
        // through loadRowDimensionColumns, not as entry rows.
        List<BaseColumn> colDimensionColumns = columns.stream()
                .filter(e -> !(e instanceof RowDimensionColumn))
                .collect(Collectors.toList());
        getModel().beginInit();
        // Clearing the entry first means a column removed from the list also loses its row.
        getModel().deleteEntryData(entryKey);
        if (CollectionUtils.isNotEmpty(colDimensionColumns)) {
            CardEntry cardEntry = this.getControl(entryKey);
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();

            // The full pool of 30 column-panel control keys for this form, used below to hide the
            // slots a row does not use.
            Set<String> preColFields = this.getPresetControlKeys(dimAreaPanelEnum, TempDimConfigType.COLDIM);

            // batchCreateNewEntryRow returns the new row indexes in creation order, so index[i] is
            // the row for the i-th column.
            int[] index = getModel().batchCreateNewEntryRow(entryKey, colDimensionColumns.size());
            int i = 0;
            for (BaseColumn column : colDimensionColumns) {
                DynamicObject rowEntity = getModel().getEntryRowEntity(entryKey, index[i]);
                rowEntity.set(colEntryColumnNameKey, column.getTitle());
                rowEntity.set(colEntryColumnKey, column.getKey());
                Set<String> visibleKeys = new HashSet<>(0);
                // Only columns the service marks as mapping data dimensions get member values and
                // visible dimension controls. Other rows keep the empty set.
                if (dimAreaCfgService.isShowDataDimensionMappingColumn(column)) {
                    visibleKeys = setColPanelEntryDimensionMemData(colDims, dimToControlKeyMapping, modelCacheHelper, rowEntity, column);
                }
                // 判断是否显示公式编辑文本框
                boolean showNumberFormula = column instanceof NumberColumn && StringUtils.isNotEmpty(((NumberColumn) column).getFormula());
                // A dimension-data column's formula is shown only when the model's apply-bill rule
                // switch is off. A number column's formula is shown whenever it is non-empty.
                boolean showDimensionFormula = !applybillruleswitch && (column instanceof DimensionDataColumn && StringUtils.isNotEmpty(((DimensionDataColumn) column).getFormula()));
                cardEntry.setChildVisible((showNumberFormula || showDimensionFormula), i, formulaControlKey);
                if (showNumberFormula || showDimensionFormula) {
                    setColumnShowFormula(columnTitle, pattern, rowEntity, column, formulaControlKey);
                }
                // Rows share the same control pool, so every preset slot is hidden first and only
                // this column's mapped controls are shown again.
                cardEntry.setChildVisible(false, i, preColFields.toArray(new String[0]));
                if (!visibleKeys.isEmpty()) {
                    cardEntry.setChildVisible(true, i, visibleKeys.toArray(new String[0]));
                    // Controls stay editable when the template is in save status or when the
                    // column was added after loading. For example, on a template not in save
                    // status, a column whose key is in oldColumnKeys shows its members read-only.
                    cardEntry.setChildEnable((isSaveStatus || !oldColumnKeys.contains(column.getKey())), i, visibleKeys.toArray(new String[0]));

                }
                i++;
            }
        }

        getModel().endInit();
        // Pushes the rebuilt entry to the client, which did not see the changes made while init
        // mode was on.
        this.getView().updateView(entryKey);


    }

    /**
     * Picks the formula from the two column types that carry one and hands it to setEntityForMula.
     * Any other column type is left untouched.
     */
    private void setColumnShowFormula(Map<String, String> columnTitle, Pattern pattern,
                                      DynamicObject rowEntity, BaseColumn column,
                                      String formulaControlKey) {
        if (column instanceof NumberColumn) {
            String formula = ((NumberColumn) column).getFormula();
            setEntityForMula(columnTitle, pattern, rowEntity, formulaControlKey, formula);
        } else if (column instanceof DimensionDataColumn) {
            String formula = ((DimensionDataColumn) column).getFormula();
            setEntityForMula(columnTitle, pattern, rowEntity, formulaControlKey, formula);
        }
    }

    /**
     * Writes the formula into the row with each bracketed column key replaced by that column's
     * title. For example, "[e_1]*2" with column e_1 titled Amount is shown as "Amount*2". An empty
     * formula writes nothing.
     */
    private void setEntityForMula(Map<String, String> columnTitle, Pattern pattern,
                                  DynamicObject rowEntity, String formulaControlKey, String formula) {
        if (StringUtils.isNotEmpty(formula)) {
            // The matcher runs over the original formula, while replacements go into the local
            // copy, so earlier replacements do not shift later matches.
            Matcher matcher = pattern.matcher(formula);
            while (matcher.find()) {
                String match = matcher.group(0);
                // Strips one character from each end of the bracketed match, so the regex match
                // "[e_1]" yields the lookup key "e_1". A reference whose key is not a known
                // column keeps its raw bracket text.
                String title = columnTitle.get(match.substring(1, match.length() - 1));
                if (title != null) {
                    // String.replace replaces every occurrence, so a key referenced twice is
                    // resolved on its first match, and the second match then finds nothing left to
                    // replace.
                    formula = formula.replace(match, title);
                }
            }
            rowEntity.set(formulaControlKey, formula);
        }
    }


    /**
     * 根据行维度列的信息显示行维度面板的列标题
     *
     * @param columns                数据列集合
     * @param dimToControlKeyMapping 维度与控件key的映射
     */
    private void loadRowDimensionColumns(Collection<BaseColumn> columns,
                                         Map<String, String> dimToControlKeyMapping,
                                         ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        // Init mode stops these setValue calls from raising propertyChanged, which would otherwise
        // send them back into rowDimColumnTitlePropertyChanged.
        getModel().beginInit();
        List<BaseColumn> rowDimensionColumns = columns.stream()
                .filter(e -> e instanceof RowDimensionColumn)
                .collect(Collectors.toList());
        for (BaseColumn column : rowDimensionColumns) {
            RowDimensionColumn rowColumn = (RowDimensionColumn) column;
            String controlKey = dimToControlKeyMapping.get(rowColumn.getDimNumber());
            if (controlKey != null) {
                getModel().setValue(controlKey, rowColumn.getTitle());
            }
        }
        getModel().endInit();
        // Refreshes the row panel container, whose key is the form number and the row panel value
        // joined by an underscore.
        this.getView().updateView(String.format("%s_%s", dimAreaPanelEnum.getNumber(), TempDimConfigType.ROWDIM.getValue()));
    }

    /**
     * Fills one entry row with the member names mapped in a column and returns the control keys
     * that should be visible. It returns an empty set when the column has no mappings or the panel
     * has no column dimensions.
     */
    private Set<String> setColPanelEntryDimensionMemData(Set<String> colDims, Map<String, String> dimToControlKeyMap,
                                                         IModelCacheHelper modelCacheHelper,
                                                         DynamicObject rowEntity, BaseColumn column) {
        Long dateSetId = getDateSetId();
        // Each dimension's members are looked up in the view that the data set assigns to it.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(dateSetId);
        List<DataMapDimension> dataMapDimensions = dimAreaCfgService.getColumnDataMapDimensions(column);
        if (CollectionUtils.isNotEmpty(dataMapDimensions) && !colDims.isEmpty()) {
            Map<Long, DynamicObject> varRowEntity = new HashMap<>(16);
            Set<String> visibleKeys = new HashSet<>(colDims.size());
            for (DataMapDimension dataMapDimension : dataMapDimensions) {
                String dimNum = dataMapDimension.getDimNum();
                // The member is looked up by its stored number first. When that finds nothing, the
                // stored remember id is used instead, so a mapping still resolves after its member
                // number changes.
                Member metric = modelCacheHelper.getMember(dimNum, dimViewMap.get(dimNum), dataMapDimension.getMembNum());

                Long rememberId = 0L;
                if (metric == null) {
                    rememberId = dataMapDimension.getDimensionRememberId();
                } else {
                    rememberId = metric.getId();
                }

                boolean isVar = dataMapDimension.isVar();
                String controlKey = null;
                // A column-panel dimension uses its own control. A row dimension is shown only for
                // data columns pulled from the model, through the control that
                // setColEntryItemProps stored under the specialRead_ prefix.
                if (colDims.contains(dimNum)) {
                    controlKey = dimToControlKeyMap.get(dimNum);
                } else if (column instanceof DimensionDataColumn && column.getIspullfrommodel()) {
                    // 查询不是列维度，而是行维度
                    controlKey = dimToControlKeyMap.get("specialRead_" + dimNum);
                }
                if (controlKey != null) {
                    visibleKeys.add(controlKey);
                    // Variable members are not members of the dimension tree, so their names are
                    // gathered and queried in one batch below instead of being looked up one at a
                    // time.
                    if (isVar) {
                        // 变量成员的展示名称在后面统一查询后设置
                        varRowEntity.put(rememberId, rowEntity);
                    } else {
                        // The display name comes from an id lookup, so it matches the id chosen
                        // above even when that id came from the remember-id fallback.
                        Member member = modelCacheHelper.getMember(dimNum, dimViewMap.get(dimNum), rememberId);
                        if (member != null) {
                            rowEntity.set(controlKey, member.getName());
                        }
                    }
                }

            }
            if (!varRowEntity.isEmpty()) {
                // A single query reads the name and dimension of every variable id collected
                // above.
                DynamicObjectCollection varObjects = QueryServiceHelper.query("eb_periodvariable", "id,name,dimension.number",
                        new QFilter("id", "in", varRowEntity.keySet()).toArray());
                for (DynamicObject varObject : varObjects) {
                    long id = varObject.getLong("id");
                    String dimNum = varObject.getString("dimension.number");
                    String varName = varObject.getString("name");
                    // A variable id returned by the query but not collected here is skipped.
                    DynamicObject object = varRowEntity.get(id);
                    if (object == null) {
                        continue;
                    }
                    // The variable's name goes to the control mapped to the variable's own
                    // dimension number, taken from the query result.
                    String controlKey = dimToControlKeyMap.get(dimNum);
                    if (controlKey != null) {
                        object.set(controlKey, varName);
                    }
                }
            }
            return visibleKeys;
        }
        return new HashSet<>(0);
    }

    /**
     * 根据配置维度加载隐藏维度面板数据
     *
     * @param hidDimConfig           隐藏维度面板配置信息
     * @param dimToControlKeyMapping 维度与控件key的映射
     */
    private void loadHideDimPanelData(Map<String, TempDimConfig> hidDimConfig,
                                      Map<String, String> dimToControlKeyMapping,
                                      ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        if (hidDimConfig.isEmpty()) {
            return;
        }
        // Init mode keeps these writes from raising propertyChanged, which would otherwise start
        // hideOrCOlDimClearValue for every hidden control.
        getModel().beginInit();
        for (Map.Entry<String, TempDimConfig> entry : hidDimConfig.entrySet()) {
            String dimNumber = entry.getKey();
            TempDimConfig dimConfig = entry.getValue();
            String controlKey = dimToControlKeyMapping.get(dimNumber);
            if (controlKey != null) {
                getModel().setValue(controlKey, dimConfig.getName());
            }
        }
        getModel().endInit();
        this.getView().updateView(String.format("%s_%s", dimAreaPanelEnum.getNumber(), TempDimConfigType.HIDEDIM.getValue()));

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // 列标题编辑修改标题
        if (ApplyDimAreaPanelEnum.MAIN.getColEntryColumnName().equals(name) || ApplyDimAreaPanelEnum.BIZ.getColEntryColumnName().equals(name)) {
            colDimColumnTitlePropertyChanged(name, e);
            // 行维度列标题
        } else if (name.startsWith("main_row_customize") || name.startsWith("biz_row_customize")) {
            rowDimColumnTitlePropertyChanged(name, e);
            // 维度值发生变化
        } else if (checkIsDimF7Control(name)) {
            hideOrCOlDimClearValue(e, name);
        }
    }


    /**
     * Handles a dimension control that the user emptied; any non-empty value returns at once. For
     * a row or column dimension it clears that dimension's mapping in the focused column. For a
     * hidden dimension it clears the chosen member in the panel layout. Either change is written
     * back to the cache.
     */
    private void hideOrCOlDimClearValue(PropertyChangedArgs e, String name) {
        String newValue = (String) e.getChangeSet()[0].getNewValue();
        if (!StringUtils.isEmpty(newValue)) {
            return;
        }
        // Any control key that does not start with the main form's number is treated as a
        // business-plan control; the same rule is used throughout this class.
        ApplyDimAreaPanelEnum dimAreaPanelEnum = name.startsWith(ApplyDimAreaPanelEnum.MAIN.getNumber()) ? ApplyDimAreaPanelEnum.MAIN : ApplyDimAreaPanelEnum.BIZ;
        String dimNumber = getDimToControlKeyMap(dimAreaPanelEnum).get(name);
        if (dimNumber == null) {
            return;
        }
        // Row dimensions shown in the column entry are stored as specialRead_ followed by the
        // dimension number. For example, "specialRead_Account" split on "_" gives "Account".
        if (dimNumber.startsWith("specialRead_")) {
            dimNumber = dimNumber.split("_")[1];
        }
        ColumnList columnList = getCacheColumnInfo();
        List<BaseColumn> formColumnInfo = getFormColumnInfo(dimAreaPanelEnum, columnList);
        DimFlexInfo curPanelDimInfo = getCurPanelDimInfo(dimAreaPanelEnum);
        TempDimConfig dimConfig = curPanelDimInfo.getDimConfig(dimNumber);
        if (dimConfig == null) {
            return;
        }
        if (dimConfig.getPanel().equals(TempDimConfigType.COLDIM.getValue()) || dimConfig.getPanel().equals(TempDimConfigType.ROWDIM.getValue())) {
            String columnKey = getSelectColDimColumnKey(dimAreaPanelEnum);
            Optional<BaseColumn> baseColumn = formColumnInfo.stream().filter(c -> c.getKey().equals(columnKey)).findFirst();
            if (baseColumn.isPresent()) {
                BaseColumn column = baseColumn.get();
                if (column instanceof DimensionDataColumn) {
                    // Only dimension-data columns have their mapping cleared. For any other column
                    // the unchanged list is still cached below.
                    List<DataMapDimension> dataMapDimensions = ((DimensionDataColumn) column).getDataMapDimensions();
                    for (DataMapDimension dataMapDimension : dataMapDimensions) {
                        if (dataMapDimension.getDimNum().equals(dimNumber)) {
                            // An id of 0 and a null number mark the mapping as unset. isEmptyLong
                            // checks in setF7ParamSelectId then skip preselecting it.
                            dataMapDimension.setDimensionRememberId(0L);
                            dataMapDimension.setMembNum(null);
                            dataMapDimension.setVar(false);
                            break;
                        }
                    }


                }
            }
            cacheColumnInfo(columnList, true);
        } else if (dimConfig.getPanel().equals(TempDimConfigType.HIDEDIM.getValue())) {
            dimConfig.setMemberId(null);
            dimConfig.setMemberNumber(null);
            dimConfig.setName(null);
            cacheCurPanelDimInfo(dimAreaPanelEnum, curPanelDimInfo);
        }
    }

    /**
     * Copies a title typed in a row-panel field onto the row-dimension column for that dimension,
     * reloads the panel and caches the list. Nothing happens when no such column exists.
     */
    private void rowDimColumnTitlePropertyChanged(String name, PropertyChangedArgs args) {
        ApplyDimAreaPanelEnum dimAreaPanelEnum = name.startsWith(ApplyDimAreaPanelEnum.MAIN.getNumber()) ? ApplyDimAreaPanelEnum.MAIN : ApplyDimAreaPanelEnum.BIZ;
        String dimNumber = getDimToControlKeyMap(dimAreaPanelEnum).get(name);
        ColumnList columnList = getCacheColumnInfo();
        List<BaseColumn> columns = getFormColumnInfo(dimAreaPanelEnum, columnList);
        Optional<BaseColumn> first = columns.stream().filter(e -> e instanceof RowDimensionColumn
                && ((RowDimensionColumn) e).getDimNumber().equals(dimNumber)).findFirst();
        if (first.isPresent()) {
            // The column is an element of columnList, because getFormColumnInfo filters without
            // copying, so setting its title changes the list that is cached below.
            first.get().setTitle((String) args.getChangeSet()[0].getNewValue());
            reloadColumns(columnList, dimAreaPanelEnum);
            cacheColumnInfo(columnList, true);
        }
    }

    /**
     * Copies a title typed in a card-entry row onto the column whose key that row holds, then
     * reloads and caches the list. An empty key, returned when the change has no row, is ignored.
     */
    private void colDimColumnTitlePropertyChanged(String name, PropertyChangedArgs args) {
        ApplyDimAreaPanelEnum dimAreaPanelEnum = name.startsWith(ApplyDimAreaPanelEnum.MAIN.getNumber()) ? ApplyDimAreaPanelEnum.MAIN : ApplyDimAreaPanelEnum.BIZ;
        String columnKey = getEditColDimColumnKey(args, dimAreaPanelEnum);
        if (StringUtils.isNotEmpty(columnKey)) {
            ColumnList columnList = getCacheColumnInfo();
            List<BaseColumn> columns = getFormColumnInfo(dimAreaPanelEnum, columnList);
            Optional<BaseColumn> first = columns.stream().filter(e -> e.getKey().equals(columnKey)).findFirst();
            if (first.isPresent()) {
                first.get().setTitle((String) args.getChangeSet()[0].getNewValue());
                reloadColumns(columnList, dimAreaPanelEnum);
                cacheColumnInfo(columnList, true);
            }
        }
    }


    /**
     * 检查是不是维度基础资料控件
     *
     * @param controlKey 控件key
     * @return true 维度基础资料控件；false 否
     */
    private boolean checkIsDimF7Control(String controlKey) {
        ApplyDimAreaPanelEnum curDimAreaPanel = controlKey.startsWith(ApplyDimAreaPanelEnum.MAIN.getNumber()) ?
                ApplyDimAreaPanelEnum.MAIN : ApplyDimAreaPanelEnum.BIZ;
        Map<String, String> dimToControlKeyMap = getDimToControlKeyMap(curDimAreaPanel);
        return dimToControlKeyMap.containsKey(controlKey);
    }

    /**
     * 根据维度的配置信息加载到维度面板
     *
     * @param dimFlexInfo     面板维度配置信息
     * @param dimAreaPanelEnum 面板
     */
    private void loadDimFlexInfo(DimFlexInfo dimFlexInfo, ApplyDimAreaPanelEnum dimAreaPanelEnum, ColumnList columnList) {
        Long dateSetId = getDateSetId();
        if (IDUtils.isEmptyLong(dateSetId)) {
            return;
        }
        // 查询参数
        List<BaseColumn> columns = getFormColumnInfo(dimAreaPanelEnum, columnList);
        // The map is rebuilt from scratch on every load, because control slots are numbered again
        // from 1 and a dimension may now sit in a different slot.
        Map<String, String> dimToControlKeyMapping = new HashMap<>(16);
        // 构建动态维度面板
        dynamicBuildDimAreaPanel(dimFlexInfo, dimAreaPanelEnum, dimToControlKeyMapping);
        // 设置面板可拖动
        setPanelDraggable(dimAreaPanelEnum);
        // 设置 列面板的数据项的属性值
        setColEntryItemProps(dimFlexInfo,dimAreaPanelEnum, dimToControlKeyMapping);
        // 缓存维度名称和控件key之间映射信息
        cacheDimToControlKeyMap(dimToControlKeyMapping, dimAreaPanelEnum);
        // 对维度面板设置数据
        loadDimAreaPanelData(dimFlexInfo, columns, dimToControlKeyMapping, dimAreaPanelEnum);
        // 动态构建申报列实体
        dynamicBuildEntryColumns(columns, dimAreaPanelEnum);
    }

    /**
     * Assigns card-entry controls for one panel. Column dimensions are numbered from 1, and row
     * dimensions continue the same counter under specialRead_ keys. For example, column dimensions
     * Metric and Period with row dimension Account give customize1 for Metric, customize2 for
     * Period and customize3 for specialRead_Account. Row dimensions get controls only when at
     * least one column dimension exists.
     */
    private void setColEntryItemProps(DimFlexInfo dimFlexInfo, ApplyDimAreaPanelEnum dimAreaPanelEnum, Map<String, String> dimToControlKeyMapping) {
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Set<String> colDims = dimFlexInfo.getColDims();
        Set<String> rowDims = dimFlexInfo.getRowDims();
        if (!colDims.isEmpty()) {
            int i = 1;
            for (String dimNumber : colDims) {
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                // A dimension missing from the model cache is skipped without using up a slot
                // number.
                if (dimension == null) {
                    continue;
                }
                // 列表格行中的控件key 与 维度number的映射
                String controlKey = dimAreaPanelEnum.getNumber() + "_" + TempDimConfigType.COLDIM.getNumber()
                        + "_" + "customize" + (i++);
                dimToControlKeyMapping.put(controlKey, dimNumber);
                // Both directions are stored, so handlers can go from control to dimension and
                // from dimension to control with one map.
                dimToControlKeyMapping.put(dimNumber, controlKey);
                setControlProps(controlKey, dimension.getName());
            }
            for (String dimNumber : rowDims) {
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                if (dimension == null) {
                    continue;
                }
                // 列表格行中的控件key 与 维度number的映射
                String controlKey = dimAreaPanelEnum.getNumber() + "_" + TempDimConfigType.COLDIM.getNumber()
                        + "_" + "customize" + (i++);
                // The prefix keeps this entry control apart from the row-panel control that the
                // same dimension number already maps to in dynamicBuildDimAreaPanel.
                dimToControlKeyMapping.put("specialRead_" + dimNumber, controlKey);
                dimToControlKeyMapping.put(controlKey, "specialRead_" + dimNumber);
                setControlProps(controlKey, dimension.getName());
            }
        }
    }

    /**
     * Fills hidden-panel values first, then the column entry and row titles, all with the map just
     * built.
     */
    private void loadDimAreaPanelData(DimFlexInfo dimFlexInfo, Collection<BaseColumn> columns,
                                      Map<String, String> dimToControlKeyMapping, ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        // 加载隐藏维度面板的数据
        loadHideDimPanelData(dimFlexInfo.getHidDimConfig(), dimToControlKeyMapping, dimAreaPanelEnum);
        // 对列维度面板设置数据
        loadColumnsData(dimFlexInfo, columns, dimToControlKeyMapping, dimAreaPanelEnum);
    }

    /**
     * 动态构建申报列
     *
     * @param columns 当前面板的列集合
     */
    private void dynamicBuildEntryColumns(Collection<BaseColumn> columns, ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        String category = dimAreaPanelEnum.getColumnCategory();
        String showEntryKey = dimAreaPanelEnum.getShowEntryKey();
        List<BaseColumn> collect = columns.stream()
                .filter(e -> category.equals(e.getCategory()))
                .collect(Collectors.toList());
        EntryAp entryAp = ApplyTemplateUtils.createEntryAp(showEntryKey, collect, true);

        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // preInvokeControlMethod queues the createGridColumns call for the client, so the grid is
        // rebuilt without reloading the page.
        clientViewProxy.preInvokeControlMethod(showEntryKey, "createGridColumns", entryAp.createControl());
        getModel().deleteEntryData(showEntryKey);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // 添加业务表单
        if ("add_bizplan".equals(key)) {
            openBizPlanTabEditPage(false);
            // 编辑业务表单
        } else if ("edit_bizplan".equals(key)) {
            openBizPlanTabEditPage(true);
            // 删除业务计划表单
        } else if ("del_bizplan".equals(key)) {
            delBizPlanTabClick();
            // 编辑列
        } else if (ApplyDimAreaPanelEnum.MAIN.getColEntryColumnName().equals(key)) {
            editColumnItemClick(ApplyDimAreaPanelEnum.MAIN);
        } else if (ApplyDimAreaPanelEnum.BIZ.getColEntryColumnName().equals(key)) {
            editColumnItemClick(ApplyDimAreaPanelEnum.BIZ);
            // 排序业务计划页签
        } else if ("sort_bizplan".equals(key)) {
            openBizPlanTabSortPage();
            // 复制业务计划表单
        } else if ("copy_bizplan".equals(key)) {
            copyBizPlanTabPage();
        } else if (this.getControl(key) instanceof TextEdit && checkIsDimF7Control(key)) {
            if (key.contains("_row_")) {
                rowDimColumnEdit(key);
            } else if (key.contains("_rank_") || key.contains("_hid_")) {
                hideOrColDimMemberSelectF7(key);
            }
        }
    }

    /**
     * Copies the current business-plan tab and its columns under a new tab key. This is refused
     * unless the template is in save status, and refused when there are already 20 tabs. Copied
     * columns get fresh keys, their formulas are rewritten to the new keys, and the copy is
     * appended as the last tab and made current.
     */
    private void copyBizPlanTabPage() {
        ColumnList columnList = getCacheColumnInfo();
        List<BizTableConfig> tableConfigList = columnList.getBizTableConfigList();
        // 已发布状态下不允许新增业务计划表单
        if (!isSaveStatus()) {
            this.getView().showTipNotification(ResManager.loadKDString("已发布状态下，不允许再新增业务计划表单。",
                    "ApplyTemplateDimAreaEditPlugin_26", "epm-eb-formplugin", new Object[]{}));
            return;
        }
        if (tableConfigList.size() >= 20) {
            this.getView().showTipNotification(ResManager.loadKDString("申报模板业务计划子表最多20个已到最大子表数量。",
                    "ApplyTemplateDimAreaEditPlugin_24", "epm-eb-formplugin", new Object[]{}));
            return;
        }
        // A snapshot taken before the loop changes keys. The copies are added to this snapshot, so
        // the source tab keeps its own columns with their original keys.
        String columnCopyList = SerializationUtils.toJsonString(columnList);
        BizTableConfig bizTableConfig = this.getCurBizPlanTableConfig();
        List<BaseColumn> bizBaseColumn = new ArrayList<>(16);
        if (bizTableConfig != null) {
            bizBaseColumn =
                    columnList.getColumns().stream().filter(e -> bizTableConfig.getTabKey().equals(e.getBizPlanTabKey())).collect(Collectors.toList());
        }
        String newTabKey = GlobalIdUtil.genStringId().toLowerCase();
        Set<String> newColumKeys = new HashSet<>(16);
        List<BaseColumn> bizBaseColumnCopy = new ArrayList<>(16);
        Map<String, String> columnKeyMap = new HashMap<>(16);
        for (BaseColumn baseColumnCopy : bizBaseColumn) {
            // Each copied column gets "e_" followed by a lowercase short uuid, and the old-to-new
            // key map is recorded for rewriting formulas.
            String newKey = "e" + "_" + Uuid8.generateShortUuid().toLowerCase();
            columnKeyMap.put(baseColumnCopy.getKey(), newKey);
            baseColumnCopy.setKey(newKey);
            baseColumnCopy.setBizPlanTabKey(newTabKey);
            newColumKeys.add(newKey);
            bizBaseColumnCopy.add(baseColumnCopy);
        }
        // Formula references inside the copies are remapped with the key map. For example, a copy
        // whose formula used [e_1] now points at the new key given to the copy of e_1.
        ApplyTemplateUtils.replaceKeyForformula(columnKeyMap, bizBaseColumnCopy);
        ColumnList columnListCopy = SerializationUtils.fromJsonString(columnCopyList, ColumnList.class);
        for (BaseColumn baseColumn : bizBaseColumnCopy) {
            columnListCopy.addColumn(baseColumn);
        }
        if (bizTableConfig != null) {
            // Suffix example: a tab named Sales becomes Salescopy. With three tabs, the copy's
            // sort is 4, which places it last.
            bizTableConfig.setTabNumber(bizTableConfig.getTabNumber() + "copy");
            bizTableConfig.setTabName(bizTableConfig.getTabName() + "copy");
            bizTableConfig.setTabKey(newTabKey);
            bizTableConfig.setColumnKeys(newColumKeys);
            bizTableConfig.setSort(tableConfigList.size() + 1);
            List<BizTableConfig> bizTableConfigList = columnListCopy.getBizTableConfigList();
            bizTableConfigList.add(bizTableConfig);
            columnListCopy.setBizTableConfigList(bizTableConfigList);
            // Caches the list and makes the new key the current tab, so buildBizPlanTabs selects
            // the copy.
            cacheTabConfig(columnListCopy, bizTableConfig);
        }
        buildBizPlanTabs(columnListCopy.getBizTableConfigList());
    }

    /**
     * Opens the modal form for ordering tabs, passing the current tab and the full column list.
     * The reordered list comes back in bizPlanTabSortCloseCallBack.
     */
    private void openBizPlanTabSortPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_applytemplate_sortable");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eb_applytemplate_sortable"));
        Map<String, Object> params = new HashMap<>(16);
        params.put("curBizPlanTableConfig", SerializationUtils.toJsonString(getCurBizPlanTableConfig()));
        params.put("columnList", SerializationUtils.toJsonString(getCacheColumnInfo()));
        formShowParameter.setCustomParams(params);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens a single-select member picker for the dimension behind a hidden or column control. The
     * control key is used as the callback id, so closedCallBack can recognise the reply as coming
     * from that control.
     */
    private void hideOrColDimMemberSelectF7(String controlKey) {
        ApplyDimAreaPanelEnum dimAreaPanelEnum = controlKey.startsWith(ApplyDimAreaPanelEnum.MAIN.getNumber()) ?
                ApplyDimAreaPanelEnum.MAIN : ApplyDimAreaPanelEnum.BIZ;
        String dimNumber = getDimToControlKeyMap(dimAreaPanelEnum).get(controlKey);
        if (dimNumber == null) {
            return;
        }
        // A row dimension shown in the column entry is picked under its plain dimension number,
        // taken from after the prefix.
        if (dimNumber.startsWith("specialRead_")) {
            dimNumber = dimNumber.split("_")[1];
        }
        Long dateSetId = getDateSetId();
        Long modelId = getModelId();

        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(dateSetId);
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());
        f7Param.setBusModelId(bizModelId);
        f7Param.setDatasetId(dateSetId);
        setF7ParamSelectId(dimAreaPanelEnum, controlKey, dimNumber, f7Param);
        // Variables are offered in the picker, and hideOrColDimMemberSelectCloseCallBack checks
        // whether the pick is one.
        f7Param.setShowVariable(true);
        f7Param.setVariableType(1);
        f7Param.setVerifyPermission(false);
        // Hidden dimensions accept only leaf members; column-panel controls also allow parent
        // members.
        if (controlKey.contains("_hid_")) {
            f7Param.setOnlySelLeaf(true);
        }
        f7Param.setCutTree(false);
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, controlKey));
    }

    /**
     * Preselects the current value in the picker. For a hidden dimension that is the member id
     * stored in the panel layout. Otherwise it is the remembered id of this dimension's mapping in
     * the focused column. Missing values leave the picker without a preselection.
     */
    private void setF7ParamSelectId(ApplyDimAreaPanelEnum dimAreaPanelEnum, String controlKey, String dimNumber, MemberF7Parameter f7Param) {
        DimFlexInfo curPanelDimInfo = getCurPanelDimInfo(dimAreaPanelEnum);
        TempDimConfig dimConfig = curPanelDimInfo.getDimConfig(dimNumber);
        if (dimConfig == null) {
            return;
        }
        TempDimConfigType dimConfigType = controlKey.contains("_hid_") ? TempDimConfigType.HIDEDIM : TempDimConfigType.COLDIM;
        if (dimConfigType == TempDimConfigType.HIDEDIM) {
            String memberId = dimConfig.getMemberId();
            if (StringUtils.isNotEmpty(memberId)) {
                f7Param.setSelectId(IDUtils.toLong(memberId));
            }
        } else {
            ColumnList columnList = getCacheColumnInfo();
            String columnKey = getSelectColDimColumnKey(dimAreaPanelEnum);
            Optional<BaseColumn> first = columnList.getColumns().stream().filter(e -> e.getKey().equals(columnKey)).findFirst();
            if (first.isPresent()) {
                BaseColumn column = first.get();
                if (!dimAreaCfgService.isShowDataDimensionMappingColumn(column)) {
                    return;
                }
                List<DataMapDimension> columnDataMapDimensions = dimAreaCfgService.getColumnDataMapDimensions(column);
                if (columnDataMapDimensions == null) {
                    return;
                }
                for (DataMapDimension mapDimension : columnDataMapDimensions) {
                    String dimNum = mapDimension.getDimNum();
                    long dimensionRememberId = mapDimension.getDimensionRememberId();
                    // A remembered id of 0 means the mapping is unset, so nothing is preselected.
                    if (dimNum.equals(dimNumber) && !IDUtils.isEmptyLong(dimensionRememberId)) {
                        f7Param.setSelectId(dimensionRememberId);
                    }
                }
            }
        }
    }


    /**
     * Opens the column editor for the row-dimension column behind a clicked row-panel field.
     * Nothing opens when the dimension has no such column.
     */
    private void rowDimColumnEdit(String controlKey) {
        ApplyDimAreaPanelEnum dimAreaPanelEnum = controlKey.startsWith(ApplyDimAreaPanelEnum.MAIN.getNumber()) ?
                ApplyDimAreaPanelEnum.MAIN : ApplyDimAreaPanelEnum.BIZ;
        String dimNumber = getDimToControlKeyMap(dimAreaPanelEnum).get(controlKey);
        ColumnList columnList = getCacheColumnInfo();
        List<BaseColumn> columns = getFormColumnInfo(dimAreaPanelEnum, columnList);
        Optional<BaseColumn> first = columns.stream().filter(e -> e instanceof RowDimensionColumn
                && ((RowDimensionColumn) e).getDimNumber().equals(dimNumber)).findFirst();
        if (first.isPresent()) {
            String selectColumnKey = first.get().getKey();
            openColumnEditPage(dimAreaPanelEnum, columnList, selectColumnKey);
        }
    }

    /**
     * Checks in order before asking to delete the current tab: a tab must be current, the template
     * must be in save status, at least two tabs must exist, and the tab must not be referenced by
     * the template's basic settings. Only when all pass is the delete confirmed, under callback id
     * bizplandelete.
     */
    private void delBizPlanTabClick() {
        String curBizPlanTabKey = getCurBizPlanTabKey();
        if (StringUtils.isNotEmpty(curBizPlanTabKey)) {
            ColumnList columnList = getCacheColumnInfo();
            List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
            BizTableConfig bizTableConfig = columnList.getBizTableConfig(curBizPlanTabKey);
            // 已发布状态下，业务计划表单不允许删除
            if (!isSaveStatus()) {
                this.getView().showTipNotification(ResManager.loadKDString("已发布状态下，不允许删除业务计划表单。",
                        "ApplyTemplateDimAreaEditPlugin_25", "epm-eb-formplugin", new Object[]{}));
            } else if (bizTableConfigList.size() == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("至少保留一个业务计划表单。",
                        "ApplyTemplateDimAreaEditPlugin_03", "epm-eb-formplugin", new Object[]{}));
            } else if (isUseSetFromBill(bizTableConfig.getTabKey(), "fbusinessplansheet")) {
                this.getView().showTipNotification(ResManager.loadKDString("此字段已被业务计划已被模板基础设置引用，不能删除。请修改模板基础设置再删除。",
                        "ApplyTemplateMasterEditPlugin_23", "epm-eb-formplugin", new Object[]{}));
            } else if (bizTableConfigList.size() >= 1) {
                String tabName = bizTableConfig.getTabName();
                this.getView().showConfirm(ResManager.loadResFormat("是否要将业务计划“%1”删除？", "ApplyTemplateDimAreaEditPlugin_04", "epm-eb-formplugin", new Object[]{tabName}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("bizplandelete"));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadResFormat("请先选择业务计划。", "ApplyTemplateDimAreaEditPlugin_05", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * Reports whether a key appears in the given column of any basic-setting table registered for
     * this template. The table names come from t_eb_applytemplate_tbcfg rows for the template id,
     * and each table is read in full, with no filter.
     */
    private boolean isUseSetFromBill(String key, String file) {
        String filter = "where fapplytemplateid =" + getTemplateId();
        List<String> list = queryTbcfg("ftablename", "t_eb_applytemplate_tbcfg", filter);
        for (String tablename : list) {
            List<String> filterList = queryTbcfg(file, tablename, "");
            if (filterList.contains(key)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Runs the query and returns the named field of each row as a string. An empty result gives an
     * empty list.
     */
    private List queryTbcfg(String fielList, String tableName, String filter) {
        List<String> fielLists = new ArrayList<>(16);
        DataSet dataSet = sqlQueryData(fielList, tableName, filter);
        if (dataSet.isEmpty()) {

            return fielLists;
        }
        Iterator<Row> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            tableName = row.getString(fielList);
            fielLists.add(tableName);
        }

        return fielLists;
    }


    /**
     * Builds the SQL text by joining the field list, table name and filter, then runs it on the
     * epm database route. Callers pass either a full "where ..." clause or an empty filter.
     */
    private DataSet sqlQueryData(String fielList, String tableName, String filter) {
        String sql = "select " + fielList + " from  " + tableName + " " + filter;
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sql);
        return dataSet;
    }


    /**
     * 打开业务计划表单页签编辑页面
     */
    private void openBizPlanTabEditPage(boolean isEdit) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_bizplantabeidt");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eb_bizplantabeidt"));
        Map<String, Object> params = new HashMap<>(16);

        params.put("isEdit", isEdit);
        boolean saveStatus = isSaveStatus();
        params.put("saveStatus", saveStatus);
        if (isEdit) {
            String curBizPlanTabKey = getCurBizPlanTabKey();
            params.put("curBizPlanTabKey", curBizPlanTabKey);
            params.put("curBizPlanTableConfig", SerializationUtils.toJsonString(getCurBizPlanTableConfig()));
        }

        List<BizTableConfig> bizTableConfigList = getCacheColumnInfo().getBizTableConfigList();
        if (!isSaveStatus() && !isEdit) {
            this.getView().showTipNotification(ResManager.loadKDString("已发布状态下，不允许再新增业务计划表单。",
                    "ApplyTemplateDimAreaEditPlugin_26", "epm-eb-formplugin", new Object[]{}));
        } else if (bizTableConfigList.size() >= 15 && !isEdit) {
            this.getView().showTipNotification(ResManager.loadKDString("申报模板业务计划子表最多15个已到最大子表数量。",
                    "ApplyTemplateDimAreaEditPlugin_27", "epm-eb-formplugin", new Object[]{}));
        } else {
            params.put("columnList", SerializationUtils.toJsonString(getCacheColumnInfo()));
            formShowParameter.setCustomParams(params);
            this.getView().showForm(formShowParameter);
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String toolKey = ((Control) evt.getSource()).getKey();
        if ("main_toolbar".equals(toolKey) || "biz_toolbar".equals(toolKey)) {
            formBeforeItemClick(evt);
        }
    }

    private void formBeforeItemClick(BeforeItemClickEvent evt) {
        if (IDUtils.isEmptyLong(getDateSetId())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据集。", "ApplyTemplateDimAreaEditPlugin_06", "epm-eb-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ApplyDimAreaPanelEnum dimAreaPanelEnum = itemKey.startsWith(ApplyDimAreaPanelEnum.MAIN.getNumber()) ?
                ApplyDimAreaPanelEnum.MAIN : ApplyDimAreaPanelEnum.BIZ;
        if (itemKey.endsWith("addcol")) {
            addColumnItemClick(dimAreaPanelEnum);
        } else if (itemKey.endsWith("copycol")) {
            copyColumnItemClick(dimAreaPanelEnum);
        } else if (itemKey.endsWith("editcol")) {
            editColumnItemClick(dimAreaPanelEnum);
        } else if (itemKey.endsWith("delcol")) {
            delColumnItemClick(dimAreaPanelEnum);
        } else if (itemKey.endsWith("sortcol")) {
            sortColumnItemClick(dimAreaPanelEnum);
        } else if (itemKey.endsWith("subtotal")) {
            subtotalColumnItemClick(dimAreaPanelEnum);
        } else if (itemKey.endsWith("batchsetrowmember")) {
        }
    }

    /**
     * Opens the subtotal settings form with the column list and the current panel layout. The
     * returned list is cached by subtotalColumnSCloseCallBack without a reload.
     */
    private void subtotalColumnItemClick(ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_subtotal_setting");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eb_subtotal_setting"));
        ColumnList columnList = getCacheColumnInfo();
        Map<String, Object> params = new HashMap<>(2);
        params.put("columnList", SerializationUtils.toJsonString(columnList));
        params.put("modelId", getModelId());
        params.put("dataSetId", getDateSetId());
        DimFlexInfo curPanelDimInfo = getCurPanelDimInfo(dimAreaPanelEnum);
        params.put("panelDimInfo", SerializationUtils.toJsonString(curPanelDimInfo));
        formShowParameter.setCustomParams(params);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Copies the focused column: it clones the column, gives it a new key and a title ending in
     * "copy", and places it last. When no row is focused it returns after getSelectColDimColumnKey
     * has shown its tip.
     */
    private void copyColumnItemClick(ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        ColumnList columnList = getCacheColumnInfo();
        List<BaseColumn> columns = getFormColumnInfo(dimAreaPanelEnum, columnList);
        String columnKey = getSelectColDimColumnKey(dimAreaPanelEnum);
        if (StringUtils.isEmpty(columnKey)) {
            return;
        }
        Set<String> existKeys = columns.stream().map(BaseColumn::getKey).collect(Collectors.toSet());
        Optional<BaseColumn> first = columns.stream().filter(e1 -> e1.getKey().equals(columnKey)).findFirst();
        if (first.isPresent()) {
            BaseColumn originColumn = first.get();
            BaseColumn copyColumn = null;
            try {
                // BeanUtils.cloneBean builds a new instance and copies bean properties. If cloning
                // fails, the error is logged and no copy is added.
                copyColumn = (BaseColumn) BeanUtils.cloneBean(originColumn);
            } catch (Exception e) {
                log.error(String.format("copyCloneColumnError:%s", Arrays.toString(e.getStackTrace())));
            }
            if (copyColumn != null) {
                String nextColumnKey = dimAreaCfgService.getNextColumnKey(existKeys, dimAreaPanelEnum.getColumnCategory());
                copyColumn.setKey(nextColumnKey);
                copyColumn.setTitle(originColumn.getTitle() + "copy");
                // The sort is one more than the number of columns in the whole list, not just this
                // panel's. For example, with 12 columns the copy gets 13 and sorts after the rest.
                copyColumn.setSort(columnList.getColumns().size() + 1);
                if (copyColumn instanceof NumberColumn && ((NumberColumn) copyColumn).isIssummary()) {
                    ((NumberColumn) copyColumn).setHcolumnkey(null);
                }
                columnList.addColumn(copyColumn);
                if (dimAreaPanelEnum == ApplyDimAreaPanelEnum.BIZ) {
                    BizTableConfig bizTableConfig = columnList.getBizTableConfig(getCurBizPlanTabKey());
                    if (bizTableConfig != null) {
                        // A business-plan copy must be added to the current tab's key set as well,
                        // or it would not belong to the tab's configuration.
                        bizTableConfig.addColumnKey(nextColumnKey);
                    }
                }
                this.cacheColumnInfo(columnList, true);
                reloadColumns(columnList, dimAreaPanelEnum);
                // The copy sorts last, so the last entry row is focused to select it.
                int toFocusRow = this.getModel().getEntryEntity(dimAreaPanelEnum.getColEntry()).getRowCount() - 1;
                CardEntry cardEntry = this.getControl(dimAreaPanelEnum.getColEntry());
                cardEntry.selectRows(new int[]{toFocusRow}, toFocusRow);
            }
        }
    }

    /**
     * 申报列排序处理
     */
    private void sortColumnItemClick(ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_applytemplate_sortcfg");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, dimAreaPanelEnum.getNumber() + "_" + "eb_applytemplate_sortcfg"));
        ColumnList columnList = getCacheColumnInfo();
        Map<String, Object> params = new HashMap<>(2);
        params.put("columnList", SerializationUtils.toJsonString(columnList));
        params.put("type", dimAreaPanelEnum.getNumber());
        if (ApplyDimAreaPanelEnum.BIZ == dimAreaPanelEnum) {
            params.put("curBizTabKey", getCurBizPlanTabKey());
        }
        formShowParameter.setCustomParams(params);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Asks to delete the column in the focused entry row, after checkBeforeDelColumn passes. The
     * confirm callback id starts with the form number and ends with "columndelete".
     */
    private void delColumnItemClick(ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        CardEntry entryGrid = this.getControl(dimAreaPanelEnum.getColEntry());
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if (focusRow >= 0) {
            String selectColumnKey = (String) this.getModel().getValue(dimAreaPanelEnum.getColEntryColumnKey(), focusRow);
            ColumnList columnList = getCacheColumnInfo();
            List<BaseColumn> columns = getFormColumnInfo(dimAreaPanelEnum, columnList);
            Optional<BaseColumn> first = columns.stream().filter(t -> t.getKey().equals(selectColumnKey)).findFirst();
            if (first.isPresent() && checkBeforeDelColumn(columns, selectColumnKey, dimAreaPanelEnum)) {
                String columnTitle = first.get().getTitle();
                this.getView().showConfirm(ResManager.loadResFormat("是否要将%1列删除？", "ApplyTemplateDimAreaEditPlugin_09", "epm-eb-formplugin", columnTitle), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(dimAreaPanelEnum.getNumber() + "_columndelete"));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadResFormat("请先选择列的任意单元格。", "ApplyTemplateDimAreaEditPlugin_10", "epm-eb-formplugin"));
        }
    }

    /**
     * Returns false, after showing a tip, when the column must stay. A saved column cannot be
     * deleted unless the template is in save status, and a column another column references cannot
     * be deleted. On the main form, the last dimension-data column, a column used for
     * business-plan subtotals, and a column used by basic settings cannot be deleted either.
     */
    private boolean checkBeforeDelColumn(List<BaseColumn> columns, String selectColumnKey, ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        Set<String> oldColumnKeys = getOldColumnKeys();
        if (!isSaveStatus() && oldColumnKeys.contains(selectColumnKey)) {
            this.getView().showTipNotification(ResManager.loadResFormat("当前模板非暂存状态，不可删除已保存的列。", "ApplyTemplateDimAreaEditPlugin_11", "epm-eb-formplugin"));
            return false;
        }
        String errormessage = ApplyTemplateUtils.validateKeyIsRefrence(selectColumnKey, columns, dimAreaPanelEnum.getColumnCategory());
        if (StringUtils.isNotEmpty(errormessage)) {
            this.getView().showTipNotification(
                    ResManager.loadResFormat("此字段已被“%1”字段引用，不能删除。", "ApplyTemplateDimAreaEditPlugin_12", "epm-eb-formplugin", errormessage));
            return false;
        }
        if (dimAreaPanelEnum == ApplyDimAreaPanelEnum.MAIN) {


            List<BaseColumn> collect = columns.stream().filter(e -> e instanceof DimensionDataColumn).collect(Collectors.toList());
            // The main form must keep at least one dimension-data column, so deleting the only one
            // is refused.
            if (collect.size() == 1 && collect.get(0).getKey().equals(selectColumnKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("主表单必须有一个维度数据列。", "ApplyTemplateDimAreaEditPlugin_13", "epm-eb-formplugin"));
                return false;
            }
            // Subtotal references are checked against every column in the template, because
            // business-plan columns can summarise main-form columns.
            String errormessage1 = ApplyTemplateUtils.validateKeyIsRefrenceSummary(selectColumnKey, new ArrayList<>(this.getCacheColumnInfo().getColumns()));
            if (StringUtils.isNotEmpty(errormessage1)) {
                this.getView().showTipNotification(
                        ResManager.loadResFormat("此字段已被业务计划表单的“%1”字段用于汇总，不能删除。",
                                "ApplyTemplateDimAreaEditPlugin_14", "epm-eb-formplugin", errormessage1));
                return false;

            }
            if (isUseSetFromBill(selectColumnKey, "fmainbudgetinfo")) {
                this.getView().showTipNotification(ResManager.loadResFormat("此字段已被模板基础设置引用，不能删除。请修改模板基础设置再删除。",
                        "ApplyTemplateMasterEditPlugin_24", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }


    /**
     * Opens the column editor for the focused row. When no row is focused,
     * getSelectColDimColumnKey has already shown a tip.
     */
    private void editColumnItemClick(ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        String selectColumnKey = getSelectColDimColumnKey(dimAreaPanelEnum);
        if (StringUtils.isNotEmpty(selectColumnKey)) {
            openColumnEditPage(dimAreaPanelEnum, getCacheColumnInfo(), selectColumnKey);
        }
    }

    /**
     * Opens the editor with no column key, which means add mode. The 300-column limit counts every
     * column in the template across all forms and tabs, and throws a business exception instead of
     * showing a tip.
     */
    private void addColumnItemClick(ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        ColumnList columnList = getCacheColumnInfo();
        Collection<BaseColumn> columns = columnList.getColumns();
        if (columns.size() >= 300) {
            throw new KDBizException(ResManager.loadKDString("申报模板不能超过300列。", "ApplyTemplateDimAreaEditPlugin_16", "epm-eb-formplugin", new Object[0]));
        }
        openColumnEditPage(dimAreaPanelEnum, columnList, null);
    }

    /**
     * 申报列编辑弹出页面
     *
     * @param columnList 已配置的列集合
     * @param columnKey  选中列的key
     */
    private void openColumnEditPage(ApplyDimAreaPanelEnum dimAreaPanelEnum, ColumnList columnList, String columnKey) {
        // The edited key is kept for focusEditColumn after the editor closes. A null key, used in
        // add mode, makes it focus the last row instead.
        this.getPageCache().put("editColumnKey", columnKey);
        this.getPageCache().put("allPoint", SerializationUtils.toJsonString(getCurPanelDimInfo(dimAreaPanelEnum).getDimConfigList()));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_formcolumn_setting");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, dimAreaPanelEnum.getNumber() + "_" + "eb_formcolumn_setting"));
        Map<String, Object> params = new HashMap<>(16);
        params.put("columnList", SerializationUtils.toJsonString(columnList));
        params.put("columnCategory", dimAreaPanelEnum.getColumnCategory());
        params.put("modelId", getModelId());
        params.put("dataSet", getDateSetId());
        params.put("isBizFormColumn", dimAreaPanelEnum == ApplyDimAreaPanelEnum.BIZ);
        DimFlexInfo curPanelDimInfo = getCurPanelDimInfo(dimAreaPanelEnum);
        params.put("bizPanelDimInfo", SerializationUtils.toJsonString(curPanelDimInfo));
        if (dimAreaPanelEnum == ApplyDimAreaPanelEnum.BIZ) {
            params.put("bizTabKey", getCurBizPlanTabKey());
            Set<String> mainFormRowDims = getMainPanelDimInfo().getRowDims();
            Optional<BaseColumn> first = columnList.getColumns().stream().filter(e -> e.getKey().equals(columnKey)).findFirst();
            if (first.isPresent()) {
                BaseColumn column = first.get();
                if (column instanceof RowDimensionColumn) {
                    // A business-plan row column whose dimension is also a main-form row dimension
                    // had its ranges copied from the main form by setBizRowDimColumnSaveMain, so
                    // the editor is told to lock them.
                    if (mainFormRowDims.contains(((RowDimensionColumn) column).getDimNumber())) {
                        params.put("isLockDimMemberRange", "true");
                    }
                }
            }
        }
        if (StringUtils.isNotEmpty(columnKey)) {
            params.put("columnkey", columnKey);
            // 非暂存状态下，已保存的列不可编辑
            params.put("canNotEdit", !isSaveStatus() && getOldColumnKeys().contains(columnKey));
            // 已存在的列的字段类型不可修改
            params.put("canNotChangeType", true);
        }
        formShowParameter.setCustomParams(params);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("800");
        styleCss.setHeight("700");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (callBackId.endsWith("columndelete") && result == MessageBoxResult.Yes) {
            doColumnDelete(callBackId);
        } else if ("bizplandelete".equals(callBackId) && result == MessageBoxResult.Yes) {
            doBizPlanDelete();
        } else if ("clearBasicSettingInfo".equals(callBackId) && result == MessageBoxResult.Yes) {
            dimAreaCfgService.deleteBasicSettingData(getTemplateId());
            dropMoveArgs();
        }
    }

    /**
     * Replays the drop saved by setPageCacheDorp, working out the form and panels the same way
     * doDropEvent does. checkBeforeDrop runs again, and since the basic settings were just
     * deleted, the main form's confirm is not shown a second time.
     */
    private void dropMoveArgs() {
        String target = this.getPageCache().get("drop_target");
        String sourceKey = this.getPageCache().get("drop_sourceKey");
        // The form comes from the source key's first segment, and panel types come from the second
        // segment of each key.
        ApplyDimAreaPanelEnum sourceForm = ApplyDimAreaPanelEnum.getAreaPanelEnumByNumber(sourceKey.split("_")[0]);
        TempDimConfigType targetPanel = checkIsDimF7Control(target) ?
                TempDimConfigType.getDimFlexTypeByNumber(target.split("_")[1]) :
                TempDimConfigType.getDimFlexTypeByPanel(target.split("_")[1]);
        TempDimConfigType sourcePanel = TempDimConfigType.getDimFlexTypeByNumber(sourceKey.split("_")[1]);
        if (checkBeforeDrop(sourceForm, sourceKey, targetPanel)) {
            formDimDropEvent(sourceKey, sourcePanel, targetPanel, sourceForm);
        }
    }

    /**
     * Deletes the column in the row focused when the user confirmed, removing it from the full
     * list. For a business-plan column it also removes the key from the current tab's key set.
     */
    private void doColumnDelete(String callBackId) {
        ApplyDimAreaPanelEnum dimAreaPanelEnum = callBackId.startsWith(ApplyDimAreaPanelEnum.MAIN.getNumber()) ? ApplyDimAreaPanelEnum.MAIN : ApplyDimAreaPanelEnum.BIZ;
        CardEntry entryGrid = this.getControl(dimAreaPanelEnum.getColEntry());
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if (focusRow >= 0) {
            String columnKey = (String) this.getModel().getValue(dimAreaPanelEnum.getColEntryColumnKey(), focusRow);
            if (StringUtils.isNotEmpty(columnKey)) {
                ColumnList columnList = getCacheColumnInfo();
                Collection<BaseColumn> columns = columnList.getColumns();
                columns.removeIf(e -> columnKey.equals(e.getKey()));
                this.cacheColumnInfo(columnList, true);
                // 删除业务计划表单列数据
                if (dimAreaPanelEnum == ApplyDimAreaPanelEnum.BIZ) {
                    BizTableConfig curBizPlanTableConfig = getCurBizPlanTableConfig();
                    if (curBizPlanTableConfig != null) {
                        curBizPlanTableConfig.getColumnKeys().remove(columnKey);
                        // cacheBizTableConfig reads the list back from the cache, so the list
                        // without the column has to be cached first, or the column would be
                        // written back.
                        cacheBizTableConfig(curBizPlanTableConfig);
                    }
                }
                reloadColumns(columnList, dimAreaPanelEnum);
            }
        }
    }

    /**
     * Deletes the current tab's config and then every column tagged with its tab key, and redraws
     * the tabs.
     */
    private void doBizPlanDelete() {
        String curBizPlanTabKey = getCurBizPlanTabKey();
        removeBizTableConfig(curBizPlanTabKey);
        // removeBizTableConfig has already cached the list without the config, so this reread
        // keeps that removal when the columns are cached.
        ColumnList columnList = getCacheColumnInfo();
        Collection<BaseColumn> columns = columnList.getColumns();
        columns.removeIf(e -> curBizPlanTabKey.equals(e.getBizPlanTabKey()));
        this.cacheColumnInfo(columnList, true);
        buildBizPlanTabs(columnList.getBizTableConfigList());
    }

    /**
     * Returns a panel's columns sorted by sort: the current tab's columns for the business-plan
     * form, or the main category for the main form. The list is new, but its elements are the same
     * objects held in columnList, so changing one changes the list passed in.
     */
    private List<BaseColumn> getFormColumnInfo(ApplyDimAreaPanelEnum dimAreaPanelEnum, ColumnList columnList) {
        Collection<BaseColumn> columns = columnList.getColumns();
        String category = dimAreaPanelEnum.getColumnCategory();
        List<BaseColumn> tabColumns;
        if (dimAreaPanelEnum == ApplyDimAreaPanelEnum.BIZ) {
            String curBizPlanTabKey = getCurBizPlanTabKey();
            tabColumns = columns.stream().filter(e -> curBizPlanTabKey.equals(e.getBizPlanTabKey())).collect(Collectors.toList());
        } else {
            tabColumns = columns.stream().filter(e -> category.equals(e.getCategory())).collect(Collectors.toList());
        }
        // List.sort is stable, so columns with equal sort values keep their list order.
        tabColumns.sort(Comparator.comparingInt(BaseColumn::getSort)); // 根据 sort 字段升序排序
        return tabColumns;
    }

    /**
     * Sorts the whole list by sort, stores it as JSON under entryColumnInfo, and sends the same
     * JSON to the parent page's updateColumnList with the changed flag. The sort is done in place,
     * so the caller's list object is reordered too.
     */
    private void cacheColumnInfo(ColumnList columnList, boolean setParentDataChanged) {
        List<BaseColumn> sortColumns = columnList.getColumns().stream().sorted(Comparator.comparingInt(BaseColumn::getSort))
                .collect(Collectors.toList());
        columnList.setColumns(sortColumns);
        String json = SerializationUtils.toJsonString(columnList);
        this.getPageCache().put("entryColumnInfo", json);
        CommandParam commandParam = new CommandParam("eb_applytemplate_dimarea", "eb_applytemplate",
                "updateColumnList", new Object[]{json, setParentDataChanged});
        sendMsg(this.getView(), commandParam);
    }

    /**
     * Returns a newly deserialized list on every call, so changes are lost unless written back
     * through cacheColumnInfo. An empty cache gives an empty list with placeholders for both
     * preview entries.
     */
    private ColumnList getCacheColumnInfo() {
        String cacheStr = this.getPageCache().get("entryColumnInfo");
        if (cacheStr == null) {
            ColumnList columnList = new ColumnList();
            Map<String, String> entityInfoMap = columnList.getEntityinfomap();
            if (entityInfoMap.size() == 0) {
                entityInfoMap.put(ApplyDimAreaPanelEnum.MAIN.getShowEntryKey(), "");
                entityInfoMap.put(ApplyDimAreaPanelEnum.BIZ.getShowEntryKey(), "");
            }
            return columnList;
        } else {
            return SerializationUtils.fromJsonString(cacheStr, ColumnList.class);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (actionId.endsWith("eb_formcolumn_setting")) {
            formColumnSettingCloseCallBack(event, actionId);
        } else if (actionId.endsWith("eb_applytemplate_sortcfg")) {
            formColumnSortCloseCallBack(event, actionId);
        } else if (actionId.endsWith("eb_batchsetrowmembers")) {
            batchSetRowMembersCloseCallBack(event, actionId);
        } else if ("eb_bizplantabeidt".equals(actionId)) {
            bizPlanTabCloseCallBack(event);
        } else if ("eb_subtotal_setting".equals(actionId)) {
            subtotalColumnSCloseCallBack(event);
        } else if (this.getControl(actionId) instanceof TextEdit && checkIsDimF7Control(actionId)) {
            hideOrColDimMemberSelectCloseCallBack(actionId, event.getReturnData());
        } else if ("eb_applytemplate_sortable".equals(actionId)) {
            bizPlanTabSortCloseCallBack(event);
        }
    }

    /**
     * The subtotal form returns its list as JSON. It is cached with the changed flag but not
     * reloaded, since subtotal settings do not change the dimension panels.
     */
    private void subtotalColumnSCloseCallBack(ClosedCallBackEvent event) {
        String data = (String) event.getReturnData();
        if (data != null) {
            ColumnList dataList = SerializationUtils.fromJsonString(data, ColumnList.class);
            this.cacheColumnInfo(dataList, true);
        }
    }

    /**
     * Adopts the reordered list from the sort form. Each config is passed through cacheTabConfig,
     * which finds it already present, so only its number and name are rewritten. The list is
     * cached each time and the current tab ends as the last config in the returned order, which
     * buildBizPlanTabs then selects.
     */
    private void bizPlanTabSortCloseCallBack(ClosedCallBackEvent event) {
        Object data = event.getReturnData();
        if (data != null) {
            ColumnList columnList = SerializationUtils.fromJsonString(data.toString(), ColumnList.class);
            List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
            for (BizTableConfig bizTableConfig : bizTableConfigList) {
                BizTableConfig cacheBizTableConfig = columnList.getBizTableConfig(bizTableConfig.getTabKey());
                cacheTabConfig(columnList, cacheBizTableConfig);
            }
            buildBizPlanTabs(columnList.getBizTableConfigList());

        }
    }

    /**
     * 维度面板点击F7后的处理逻辑
     *
     * @param controlKey     当前控件key
     * @param returnObj F7 选择的返回数据
     */
    private void hideOrColDimMemberSelectCloseCallBack(String controlKey, Object returnObj) {
        if (returnObj == null) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnObj;
        if (rows.isEmpty()) {
            return;
        }
        ApplyDimAreaPanelEnum dimAreaPanelEnum = controlKey.startsWith(ApplyDimAreaPanelEnum.MAIN.getNumber()) ?
                ApplyDimAreaPanelEnum.MAIN : ApplyDimAreaPanelEnum.BIZ;
        Map<String, String> dimToControlKeyMap = getDimToControlKeyMap(dimAreaPanelEnum);
        String dimNumber = dimToControlKeyMap.get(controlKey);
        // Row dimensions shown in the column entry are stored under specialRead_ and have the
        // prefix removed before the layout lookup.
        if (checkIsSpecialColDimPanelRowDim(controlKey, dimToControlKeyMap)) {
            dimNumber = dimNumber.split("_")[1];
        }
        DimFlexInfo curPanelDimInfo = getCurPanelDimInfo(dimAreaPanelEnum);
        TempDimConfig dimConfig = curPanelDimInfo.getDimConfig(dimNumber);
        ListSelectedRow selectedRow = rows.get(0);
        String memName = selectedRow.getName();
        String memNum = selectedRow.getNumber();
        Long memId = getModelCacheData(selectedRow);
        // Whether the picked number is a variable decides how setColPanelEntryDimensionMemData
        // later resolves its name.
        Boolean isVar = TemplateVarCommonUtil.checkIsVar(memNum, dimNumber);
        if (dimConfig.getPanel().equals(TempDimConfigType.HIDEDIM.getValue())) {
            dimConfig.setMemberNumber(memNum);
            dimConfig.setName(memName);
            dimConfig.setMemberId(String.valueOf(memId));
            dimConfig.setVar(isVar);
            // The value written is non-empty, so if setValue raises propertyChanged,
            // hideOrCOlDimClearValue returns early.
            getModel().setValue(controlKey, memName);
            cacheCurPanelDimInfo(dimAreaPanelEnum, curPanelDimInfo);

        } else if (dimConfig.getPanel().equals(TempDimConfigType.COLDIM.getValue()) ||
                dimConfig.getPanel().equals(TempDimConfigType.ROWDIM.getValue())) {
            ColumnList columnList = getCacheColumnInfo();
            String columnKey = getSelectColDimColumnKey(dimAreaPanelEnum);
            Collection<BaseColumn> columns = columnList.getColumns();
            Optional<BaseColumn> first = columns.stream().filter(e -> e.getKey().equals(columnKey)).findFirst();
            if (first.isPresent()) {
                BaseColumn column = first.get();
                if (dimAreaCfgService.isShowDataDimensionMappingColumn(column)) {
                    List<DataMapDimension> columnDataMapDimensions = dimAreaCfgService.getColumnDataMapDimensions(column);
                    if (columnDataMapDimensions != null) {
                        for (DataMapDimension columnDataMapDimension : columnDataMapDimensions) {
                            if (columnDataMapDimension.getDimNum().equals(dimNumber)) {
                                columnDataMapDimension.setMembNum(memNum);
                                columnDataMapDimension.setDimensionRememberId(IDUtils.toLong(memId));
                                columnDataMapDimension.setVar(isVar);
                                // Picking a Metric member decides the column's field type from the
                                // metric's data type.
                                if (dimNumber.equals(SysDimensionEnum.Metric.getNumber())) {
                                    setColumnProperties(column, columnDataMapDimension);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            getModel().setValue(controlKey, memName);
            cacheColumnInfo(columnList, true);
        }
    }

    /**
     * Gets the member id for a picked row. Without a data map or a dimNumber entry, the row's
     * primary key is used. Otherwise the member is looked up by number in the data set's view for
     * that dimension, and its id is returned when positive, falling back to the primary key.
     */
    private Long getModelCacheData(ListSelectedRow selectedRow) {
        Map<String, Object> dataMap = selectedRow.getDataMap();
        if (dataMap == null) {
            return IDUtils.toLong(selectedRow.getPrimaryKeyValue());
        }
        Object dimNumber = dataMap.get("dimNumber");
        if (dimNumber == null) {
            return IDUtils.toLong(selectedRow.getPrimaryKeyValue());
        }
        String membNum = (String) selectedRow.getNumber();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Long dateSetId = getDateSetId();
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(dateSetId);
        Member metric = modelCacheHelper.getMember(String.valueOf(dimNumber), dimViewMap.get(String.valueOf(dimNumber)),membNum);
        Long membId = metric.getId();
        if(membId!=null && membId>0L){
            return membId;
        }
        return IDUtils.toLong(selectedRow.getPrimaryKeyValue());
    }


    /***
     * 根据度量成员的数据类型设置列的属性
     * @param column 列
     * @param dataMapDimension 度量维度的映射信息
     */
    private void setColumnProperties(BaseColumn column, DataMapDimension dataMapDimension) {

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // The metric member is looked up with view 0 by the id just stored on the mapping.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, dataMapDimension.getDimensionRememberId());
        String datatype = member.getDatatype();
        if (datatype.equals(MetricDatatypeEnum.TEXT.getIndex())) {
            column.setFieldtype(FieldTypeEnum.TextField);
        } else if (datatype.equals(MetricDatatypeEnum.DATA.getIndex())) {
            column.setFieldtype(FieldTypeEnum.Date);
        } else if (datatype.equals(MetricDatatypeEnum.ENUM.getIndex())) {
            column.setFieldtype(FieldTypeEnum.EnumField);
            QFilter qFilter = new QFilter("id", "=", dataMapDimension.getDimensionRememberId());
            // For enum metrics, the enum entries are loaded from the metric record, and each
            // number and name pair becomes a combo item in entry order.
            DynamicObject metricdata = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.Metric.getMemberTreemodel(), "datatype,isagg,enumentryentity.enumnumber,enumentryentity.enumname", new QFilter[]{qFilter});
            DynamicObjectCollection enumsDatas = metricdata.getDynamicObjectCollection("enumentryentity");
            if (enumsDatas != null && !enumsDatas.isEmpty()) {
                List<ComboItem> comboItemList = new ArrayList<>();
                for (DynamicObject enumdata : enumsDatas) {
                    String number = enumdata.getString("enumnumber");
                    String name = enumdata.getString("enumname");
                    comboItemList.add(new ComboItem(new LocaleString(name), number));
                }
                column.setEnumdata(comboItemList);
            }
        } else {
            column.setFieldtype(FieldTypeEnum.NumberField);
        }
    }

    /**
     * Adopts a column list returned as JSON, caches it with the changed flag, and reloads the form
     * named by the action id's prefix.
     */
    private void batchSetRowMembersCloseCallBack(ClosedCallBackEvent event, String actionId) {
        ApplyDimAreaPanelEnum dimAreaPanelEnum = actionId.startsWith(ApplyDimAreaPanelEnum.MAIN.getNumber()) ? ApplyDimAreaPanelEnum.MAIN : ApplyDimAreaPanelEnum.BIZ;
        Object data = event.getReturnData();
        if (data != null) {
            ColumnList dataList =
                    SerializationUtils.fromJsonString(data.toString(), ColumnList.class);
            this.cacheColumnInfo(dataList, true);
            reloadColumns(dataList, dimAreaPanelEnum);
        }
    }

    /**
     * The tab form returns a BizTableConfig object rather than JSON. cacheTabConfig either adds it
     * as a new tab or renames the existing one, then the tabs are redrawn.
     */
    private void bizPlanTabCloseCallBack(ClosedCallBackEvent event) {
        Object data = event.getReturnData();
        if (data != null) {
            ColumnList columnList = getCacheColumnInfo();

            BizTableConfig bizTableConfig = (BizTableConfig) data;
            cacheTabConfig(columnList, bizTableConfig);

            buildBizPlanTabs(columnList.getBizTableConfigList());
        }
    }

    /**
     * 保存BizConfigList配置
     *
     * @param columnList ColumnList配置
     * @param bizTableConfig BizConfigList配置
     */
    private void cacheTabConfig(ColumnList columnList, BizTableConfig bizTableConfig) {
        BizTableConfig cacheBizTableConfig = columnList.getBizTableConfig(bizTableConfig.getTabKey());
        if (cacheBizTableConfig == null) {
            bizTableConfig.setSort(columnList.getBizTableConfigList().size() + 1);
            setBizTableConfigDefaultData(bizTableConfig, columnList);
        } else {
            // 更新标题和编码
            cacheBizTableConfig.setTabNumber(bizTableConfig.getTabNumber());
            cacheBizTableConfig.setTabName(bizTableConfig.getTabName());
        }
        cacheColumnInfo(columnList, true);
        cacheCurBizPlanTabKey(bizTableConfig.getTabKey());
    }

    /**
     * The sort form returns a ColumnList object, not JSON. It is cached and the form named by the
     * callback id's prefix is reloaded.
     */
    private void formColumnSortCloseCallBack(ClosedCallBackEvent event, String actionId) {
        ApplyDimAreaPanelEnum dimAreaPanelEnum = actionId.startsWith(ApplyDimAreaPanelEnum.MAIN.getNumber()) ? ApplyDimAreaPanelEnum.MAIN : ApplyDimAreaPanelEnum.BIZ;
        Object data = event.getReturnData();
        if (data != null) {
            ColumnList dataList = (ColumnList) data;
            this.cacheColumnInfo(dataList, true);
            reloadColumns(dataList, dimAreaPanelEnum);
        }
    }

    /**
     * The column editor returns the whole list as JSON. After caching and reloading, focus moves
     * to the edited column.
     */
    private void formColumnSettingCloseCallBack(ClosedCallBackEvent event, String actionId) {
        ApplyDimAreaPanelEnum dimAreaPanelEnum = actionId.startsWith(ApplyDimAreaPanelEnum.MAIN.getNumber()) ? ApplyDimAreaPanelEnum.MAIN : ApplyDimAreaPanelEnum.BIZ;
        String data = (String) event.getReturnData();
        if (data != null) {
            ColumnList dataList = SerializationUtils.fromJsonString(data, ColumnList.class);
            this.cacheColumnInfo(dataList, true);
            // 重新加载列
            reloadColumns(dataList, dimAreaPanelEnum);
            // 聚焦编辑列
            focusEditColumn(dimAreaPanelEnum);
        }
    }

    /**
     * 单据体中定位选择的列
     *
     * @param dimAreaPanelEnum 维度面板枚举
     */
    private void focusEditColumn(ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        String editColumnKey = this.getPageCache().get("editColumnKey");
        String colEntry = dimAreaPanelEnum.getColEntry();
        if (editColumnKey != null) {
            // 聚焦编辑的列
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(colEntry);
            if (CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            for (DynamicObject object : entryEntity) {
                if (!StringUtils.equals(object.getString(dimAreaPanelEnum.getColEntryColumnKey()), editColumnKey)) {
                    continue;
                }
                int focusRow = object.getInt("seq") - 1;
                CardEntry cardEntry = this.getControl(colEntry);
                cardEntry.selectRows(new int[]{focusRow}, focusRow);
                return;
            }
        } else {
            // An empty entry gives -1 here, which is passed to selectRows as is.
            int focusRow = getModel().getEntryRowCount(colEntry) - 1;
            CardEntry cardEntry = this.getControl(colEntry);
            cardEntry.selectRows(new int[]{focusRow}, focusRow);
        }
    }

    /**
     * Redraws one form's column entry, row titles and preview grid from a list. When the main form
     * is reloaded and a current tab exists, the business-plan row titles are rewritten too.
     */
    private void reloadColumns(ColumnList dataList, ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        List<BaseColumn> columns = getFormColumnInfo(dimAreaPanelEnum, dataList);
        Map<String, String> dimToControlKeyMap = getDimToControlKeyMap(dimAreaPanelEnum);
        DimFlexInfo panelDimInfo = getCurPanelDimInfo(dimAreaPanelEnum);
        // 重新加载列字段
        loadColumnsData(panelDimInfo, columns, dimToControlKeyMap, dimAreaPanelEnum);
        if (dimAreaPanelEnum == ApplyDimAreaPanelEnum.MAIN) {
            BizTableConfig bizTableConfig = dataList.getBizTableConfig(getCurBizPlanTabKey());
            if (bizTableConfig != null) {
                Map<String, String> bizDimToControlKeyMap = getDimToControlKeyMap(ApplyDimAreaPanelEnum.BIZ);
                List<BaseColumn> bizColumns = getFormColumnInfo(ApplyDimAreaPanelEnum.BIZ, dataList);
                loadRowDimensionColumns(bizColumns, bizDimToControlKeyMap, ApplyDimAreaPanelEnum.BIZ);
            }
        }
        // The grid is rebuilt last, from the same sorted panel columns the entry was filled from.
        dynamicBuildEntryColumns(columns, dimAreaPanelEnum);

    }

    /**
     * 自定义事件处理逻辑
     *
     * @param e 事件参数
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        if ("drop".equals(name)) {
            doDropEvent(e);
        }
    }

    /**
     * Handles a drag that ends on a dimension control or on a panel container. Drops between forms
     * and drags of specialRead_ entry controls are ignored. A drop inside one panel reorders it;
     * otherwise checkBeforeDrop is run and the dimension moves panel.
     */
    private void doDropEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        // The service turns the event arguments into an array with the target key at index 0 and
        // the source key at index 1.
        String[] msg = dimAreaCfgService.translateMessage(eventArgs);
        String target = msg[0];
        String sourceKey = msg[1];
        // 不是动态控件的直接返回
        if (!checkIsDimF7Control(sourceKey)) {
            return;
        }

        ApplyDimAreaPanelEnum targetForm = ApplyDimAreaPanelEnum.getAreaPanelEnumByNumber(target.split("_")[0]);
        ApplyDimAreaPanelEnum sourceForm = ApplyDimAreaPanelEnum.getAreaPanelEnumByNumber(sourceKey.split("_")[0]);
        // When the target is a mapped control, its second key segment is a panel number. When it
        // is a panel container, its second segment is a panel value, so a different lookup is
        // used.
        TempDimConfigType targetPanel = checkIsDimF7Control(target) ?
                TempDimConfigType.getDimFlexTypeByNumber(target.split("_")[1]) :
                TempDimConfigType.getDimFlexTypeByPanel(target.split("_")[1]);
        TempDimConfigType sourcePanel = TempDimConfigType.getDimFlexTypeByNumber(sourceKey.split("_")[1]);
        // 页面间禁止拖动信息
        if (targetForm != sourceForm) {
            return;
        }
        // The drop is saved before any check, so a main-form drop stopped by the basic-settings
        // confirm can be replayed by dropMoveArgs.
        setPageCacheDorp(target, sourceKey); // 模板基础设置清空确认后继续拖动使用
        // 列维度面板的行维度不允许拖动
        if (checkIsSpecialColDimPanelRowDim(sourceKey, getDimToControlKeyMap(sourceForm))) {
            this.getView().showTipNotification(ResManager.loadKDString("列维度面板的行维度不允许拖动。",
                    "ApplyTemplateDimAreaEditPlugin_23", "epm-eb-formplugin"));
            return;
        }

        // 同一个面板内的拖动
        if (targetPanel == sourcePanel) {
            samePanelDimItemDrop(sourceKey, target, targetPanel, targetForm);
        } else {
            // 不在一个维度面板
            if (checkBeforeDrop(sourceForm, sourceKey, targetPanel)) {
                formDimDropEvent(sourceKey, sourcePanel, targetPanel, sourceForm);
            }
        }
    }

    private void setPageCacheDorp(String target, String sourceKey) {
        this.getPageCache().put("drop_target", target);
        this.getPageCache().put("drop_sourceKey", sourceKey);
    }

    /**
     * True only for card-entry controls created for row dimensions, whose mapped value carries the
     * specialRead_ prefix.
     */
    private boolean checkIsSpecialColDimPanelRowDim(String controlKey, Map<String, String> dimToControlKeyMap) {
        String dimNumber = dimToControlKeyMap.get(controlKey);
        return dimNumber != null && dimNumber.startsWith("specialRead_");
    }

    /**
     * 同一个面板内拖动维度
     *
     * @param sourceKey      源控件维度信息
     * @param target         目标控件
     * @param targetPanel    目标控件面板类型
     * @param dimAreaForm 面板类型
     */
    private void samePanelDimItemDrop(String sourceKey, String target, TempDimConfigType targetPanel,
                                      ApplyDimAreaPanelEnum dimAreaForm) {
        Map<String, String> dimToControlKeyMap = getDimToControlKeyMap(dimAreaForm);
        DimFlexInfo dimFlexInfo = getCurPanelDimInfo(dimAreaForm);

        // 目标不是维度控件时，取目标面板对应的最后一个控件
        if (!checkIsDimF7Control(target) || checkIsSpecialColDimPanelRowDim(target, dimToControlKeyMap)) {
            Set<String> dimNumbers;
            if (targetPanel == TempDimConfigType.ROWDIM) {
                dimNumbers = dimFlexInfo.getRowDims();
            } else if (targetPanel == TempDimConfigType.COLDIM) {
                dimNumbers = dimFlexInfo.getColDims();
            } else if (targetPanel == TempDimConfigType.HIDEDIM) {
                dimNumbers = dimFlexInfo.getHideDims();
            } else {
                return;
            }
            // The loop leaves target as the control of the last dimension in iteration order. An
            // empty panel leaves target unchanged.
            for (String dimNum : dimNumbers) {
                target = dimToControlKeyMap.get(dimNum);
            }
        }

        String tarDimNumber = dimToControlKeyMap.get(target);
        String sourceDimNumber = dimToControlKeyMap.get(sourceKey);

        Map<String, TempDimConfig> sourcePanelDimConfig = getPanelDimConfig(dimFlexInfo, targetPanel);
        if (sourcePanelDimConfig.isEmpty() || tarDimNumber == null) {
            return;
        }
        // A LinkedHashMap keeps insertion order, which becomes the panel's new order.
        Map<String, TempDimConfig> newPanelDimConfig = new LinkedHashMap<>(sourcePanelDimConfig.size());
        boolean isFront = false;
        for (Map.Entry<String, TempDimConfig> entry : sourcePanelDimConfig.entrySet()) {
            String dimNum = entry.getKey();
            // 已处理过的 跳过
            if (newPanelDimConfig.containsKey(dimNum)) {
                continue;
            }
            // 拖动的维度，在遇到目标维度时再放入
            if (sourceDimNumber.equals(dimNum)) {
                isFront = true;
                // The dragged dimension is stored here if it is its own target or the last entry
                // still missing. This covers a drop onto its own control, where the target branch
                // is never reached with the dragged dimension still pending.
                if (sourceDimNumber.equals(tarDimNumber) || sourcePanelDimConfig.size() - 1 == newPanelDimConfig.size()) {
                    newPanelDimConfig.put(dimNum, entry.getValue());
                }
                continue;
            }
            // 插入到目标维度前面或者后面
            if (tarDimNumber.equals(dimNum)) {
                // 拖动的维度原在目标维度之前，放到目标维度之后
                if (isFront) {
                    newPanelDimConfig.put(dimNum, entry.getValue());
                    newPanelDimConfig.put(sourceDimNumber, sourcePanelDimConfig.get(sourceDimNumber));
                } else {
                    // 否则放到目标维度之前
                    newPanelDimConfig.put(sourceDimNumber, sourcePanelDimConfig.get(sourceDimNumber));
                    newPanelDimConfig.put(dimNum, entry.getValue());
                }
                // 其他的正常赋值
            } else {
                newPanelDimConfig.put(dimNum, entry.getValue());
            }
        }
        // The panel's map is emptied and refilled in place, so the change is made on the map
        // dimFlexInfo returned.
        sourcePanelDimConfig.clear();
        sourcePanelDimConfig.putAll(newPanelDimConfig);
        ColumnList columnList = getCacheColumnInfo();
        // Row-dimension columns are renumbered to follow the new row order before the panel is
        // redrawn from columnList.
        reSetColumnSort(newPanelDimConfig, dimAreaForm, columnList);
        loadDimFlexInfo(dimFlexInfo, dimAreaForm, columnList);
        cacheCurPanelDimInfo(dimAreaForm, dimFlexInfo);

    }

    /**
     * Numbers the row-dimension columns 1, 2, ... in the order of the given map, whose keys are
     * dimension numbers. For example, rows ordered Entity then Account give the Entity column sort
     * 1 and the Account column 2. Columns of other types keep their sort values.
     */
    private void reSetColumnSort(Map<String, TempDimConfig> newPanelDimConfig,
                                 ApplyDimAreaPanelEnum dimAreaPanelEnum,
                                 ColumnList columnList) {
        int sort = 1;
        List<BaseColumn> columns = getFormColumnInfo(dimAreaPanelEnum, columnList);
        for (Map.Entry<String, TempDimConfig> entry : newPanelDimConfig.entrySet()) {
            String columnKey = entry.getKey();
            Optional<BaseColumn> first = columns.stream().filter(e -> e instanceof RowDimensionColumn
                    && ((RowDimensionColumn) e).getDimNumber().equals(columnKey)).findFirst();
            if (first.isPresent()) {
                first.get().setSort(sort++);
            }
        }
    }

    /**
     * Returns false, after showing a tip or a confirm, when a dimension may not leave its panel.
     * Nothing may be dragged unless the template is in save status. On the main form, existing
     * basic settings trigger a confirm whose Yes replays the drop, and Entity and Metric may not
     * move at all. On a business-plan form, a move to columns needs a dimension-data column.
     */
    private boolean checkBeforeDrop(ApplyDimAreaPanelEnum dimAreaPanelEnum, String sourceKey, TempDimConfigType targetPanel) {
        if (!isSaveStatus()) {
            this.getView().showTipNotification(ResManager.loadKDString("发布状态不允许拖动。", "ApplyTemplateDimAreaEditPlugin_17", "epm-eb-formplugin"));
            return false;
        }
        if (dimAreaPanelEnum == ApplyDimAreaPanelEnum.MAIN) {
            // 主表单
            if (dimAreaCfgService.checkExistBasicSettingData(getTemplateId())) {
                // Returning false here stops the drop for now; confirmCallBack deletes the
                // settings and calls dropMoveArgs if the user agrees.
                this.getView().showConfirm(ResManager.loadKDString("已存在主表单属性设置信息，拖动将会清空已有属性设置信息，请确认？", "ApplyTemplateDimAreaEditPlugin_18", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearBasicSettingInfo"));
                return false;
            }
            String dimNumber = getDimToControlKeyMap(dimAreaPanelEnum).get(sourceKey);
            if (dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                this.getView().showTipNotification(ResManager.loadKDString("主表单组织只能在行维。", "ApplyTemplateDimAreaEditPlugin_19", "epm-eb-formplugin"));
                return false;
            }
            if (dimNumber.equals(SysDimensionEnum.Metric.getNumber())) {
                this.getView().showTipNotification(ResManager.loadKDString("主表单度量只能在列维。", "ApplyTemplateDimAreaEditPlugin_20", "epm-eb-formplugin"));
                return false;
            }
        } else if (dimAreaPanelEnum == ApplyDimAreaPanelEnum.BIZ) {
            if (targetPanel == TempDimConfigType.COLDIM) {
                // 业务计划子表不存在维度数据列，不允许切换到列维度
                List<BaseColumn> bizColumns = getFormColumnInfo(dimAreaPanelEnum, getCacheColumnInfo());
                if (bizColumns.stream().noneMatch(e -> e instanceof DimensionDataColumn)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前业务计划表单不存在维度数据列，不允许拖动至列维度面板。",
                            "", "epm-eb-formplugin"));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 根据拖动处理列维度及隐藏维度面板
     *
     * @param sourceKey            源控件key
     * @param sourcePanel          源控件所在面板
     * @param targetPanel          目标控件所在面板
     * @param dimAreaPanelEnum 维度区面板枚举
     */
    private void formDimDropEvent(String sourceKey, TempDimConfigType sourcePanel,
                                  TempDimConfigType targetPanel, ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        DimFlexInfo dimFlexInfo = getCurPanelDimInfo(dimAreaPanelEnum);
        String dimNumber = getDimToControlKeyMap(dimAreaPanelEnum).get(sourceKey);
        Map<String, TempDimConfig> sourcePanelDimConfig = getPanelDimConfig(dimFlexInfo, sourcePanel);
        Map<String, TempDimConfig> targetPanelDimConfig = getPanelDimConfig(dimFlexInfo, targetPanel);
        TempDimConfig tempDimConfig = removeSourcePanelDim(sourcePanelDimConfig, sourceKey, dimNumber, targetPanel);
        if (tempDimConfig == null) {
            return;
        }
        // 变到目标位置
        targetPanelDimConfig.put(dimNumber, tempDimConfig);
        ColumnList columnList = getCacheColumnInfo();
        // Runs after the removal, so only the row dimensions that remain are checked for relation
        // schemas that include the moved dimension.
        reSetDimensionrelationSchema(dimFlexInfo, columnList, dimAreaPanelEnum, tempDimConfig, sourcePanel);
        updateColumnsDimInfoAfterDrop(dimAreaPanelEnum, dimNumber, sourcePanel, targetPanel, columnList);
        loadDimFlexInfo(dimFlexInfo, dimAreaPanelEnum, columnList);
        cacheCurPanelDimInfo(dimAreaPanelEnum, dimFlexInfo);
    }

    /**
     * 维度从行维度拖出后，若剩余行维度列的维度关系方案包含该维度，则停用这些列的维度关系
     *
     * @param dimFlexInfo        行列维配置信息
     * @param columnList         包含的列
     * @param dimAreaPanelEnum   维度面板枚举
     * @param tempDimConfig      拖动的维度配置
     * @param sourcePanel        源面板位置
     */
    private void reSetDimensionrelationSchema(DimFlexInfo dimFlexInfo,
                                              ColumnList columnList,
                                              ApplyDimAreaPanelEnum dimAreaPanelEnum,
                                              TempDimConfig tempDimConfig,
                                              TempDimConfigType sourcePanel) {
        // 源位置是行就尝试校验，其他情况不管
        if (sourcePanel != TempDimConfigType.ROWDIM) {
            return;
        }

        Map<String, TempDimConfig> rowDimConfig = dimFlexInfo.getRowDimConfig();
        Set<String> keySet = rowDimConfig.keySet();

        List<BaseColumn> curFormAreaColumns = getFormColumnInfo(dimAreaPanelEnum, columnList);
        // The dimension id is stored as a string in TempDimConfig and compared as a long against
        // schema entries.
        long moveDimensionId = Long.parseLong(tempDimConfig.getDimensionId());
        for (BaseColumn curFormAreaColumn : curFormAreaColumns) {
            if (!(curFormAreaColumn instanceof RowDimensionColumn) ||
                    !keySet.contains(((RowDimensionColumn) curFormAreaColumn).getDimNumber())) {
                continue;
            }
            RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) curFormAreaColumn;
            List<Long> dimensionRelationSchemas = rowDimensionColumn.getDimensionRelationSchemas();
            if (getDimensionSchemas(dimensionRelationSchemas, moveDimensionId)) {
                rowDimensionColumn.setEnableDimensionRelation(false);
            }
        }
    }

    /**
     * Loads the schemas in the list that belong to this model, have template scope and are
     * enabled, and collects every dimension id in their entries. Returns whether the moved id is
     * among them.
     */
    private boolean getDimensionSchemas(List<Long> dimensionRelationSchemas, long moveDimensionId) {
        DynamicObject[] datas;
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(new QFilter("affectrange", "=", DimRelationScope.TEMPLATE.getIndex()));
        qFilter.and(new QFilter("enable", "=", true));
        qFilter.and(new QFilter("id", "in", dimensionRelationSchemas));
        String select = "id,affectrange,entryentity,entryentity.dimension";
        datas = BusinessDataServiceHelper.load("epm_dimensionrelation", select, new QFilter[]{qFilter});
        Set<Long> dimensionIds = new HashSet<>(16);
        for (DynamicObject data : datas) {
            DynamicObjectCollection objects = data.getDynamicObjectCollection("entryentity");
            dimensionIds.addAll(objects.stream()
                    .map(s -> s.getLong("dimension.id"))
                    .collect(Collectors.toSet()));
        }
        if (dimensionIds.contains(moveDimensionId)) {
            return true;
        }
        return false;
    }


    /**
     * 拖动维度后 重构维度面板和申报表单列集合执行的数据集下维度信息列表
     *
     * @param dimAreaPanelEnum 都是那个表单
     * @param dimNumber        拖动的维度编码
     * @param sourcePanel      源面板位置
     * @param targetPanel      目标面板位置
     */
    private void updateColumnsDimInfoAfterDrop(ApplyDimAreaPanelEnum dimAreaPanelEnum,
                                               String dimNumber, TempDimConfigType sourcePanel,
                                               TempDimConfigType targetPanel, ColumnList columnList) {
        Long dateSetId = getDateSetId();
        String category = dimAreaPanelEnum.getColumnCategory();
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(dateSetId);
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        // Existing keys are collected before any column is added, so the new row column's key
        // avoids every key in the template.
        Set<String> existKeys = columnList.getColumns().stream().map(BaseColumn::getKey).collect(Collectors.toSet());
        List<BaseColumn> curFormAreaColumns = getFormColumnInfo(dimAreaPanelEnum, columnList);
        for (BaseColumn column : curFormAreaColumns) {
            if (dimAreaCfgService.isShowDataDimensionMappingColumn(column)) {
                List<DataMapDimension> dataMapDimensions = dimAreaCfgService.getColumnDataMapDimensions(column);
                // 源在列维度 去除对应的维度
                if (sourcePanel == TempDimConfigType.COLDIM) {
                    dataMapDimensions.removeIf(e -> e.getDimNum().equals(dimNumber));
                } else if (targetPanel == TempDimConfigType.COLDIM) {
                    // 目标在列维度
                    DataMapDimension mapDimension = new DataMapDimension();
                    mapDimension.setDimNum(dimNumber);
                    mapDimension.setDimensionId(dimension.getId());
                    dimAreaCfgService.setDefaultMember(mapDimension, dimension);
                    // A mapping is added only when the column has none for this dimension, so a
                    // repeated drop does not create a duplicate.
                    if (dataMapDimensions.stream().filter(e -> dimNumber.equals(e.getDimNum())).count() == 0) {
                        dataMapDimensions.add(mapDimension);
                    }
                }
            }
            // 源在行维度
            if (sourcePanel == TempDimConfigType.ROWDIM && column instanceof RowDimensionColumn) {
                if ((((RowDimensionColumn) column).getDimNumber()).equals(dimNumber)) {
                    // The column is removed from columnList while the loop walks
                    // curFormAreaColumns, a separate list, so the removal does not disturb the
                    // iteration.
                    columnList.getColumns().remove(column);
                    if (dimAreaPanelEnum == ApplyDimAreaPanelEnum.BIZ) {
                        BizTableConfig bizTableConfig = columnList.getBizTableConfig(getCurBizPlanTabKey());
                        if (bizTableConfig != null) {
                            bizTableConfig.getColumnKeys().remove(column.getKey());
                        }
                    }
                }
            }
        }
        // 目标在行维度
        if (targetPanel == TempDimConfigType.ROWDIM) {
            RowDimensionColumn rowDimColumn = dimAreaCfgService.getDefaultRowDimColumn(modelCacheHelper,
                    dateSetId, dimNumber, category, existKeys);
            Collection<BaseColumn> columns = columnList.getColumns();
            columns.add(rowDimColumn);
            if (dimAreaPanelEnum == ApplyDimAreaPanelEnum.BIZ) {
                // 设置业务计划表单key
                String curBizPlanTabKey = this.getCurBizPlanTabKey();
                rowDimColumn.setBizPlanTabKey(curBizPlanTabKey);
                BizTableConfig bizTableConfig = columnList.getBizTableConfig(curBizPlanTabKey);
                if (bizTableConfig != null) {
                    bizTableConfig.addColumnKey(rowDimColumn.getKey());
                }
                // A business-plan row column takes the main form's member ranges and relation
                // settings when the main form also has this row dimension, keeping both forms
                // consistent.
                Set<String> mainRowDims = getMainPanelDimInfo().getRowDims();
                List<BaseColumn> mainFormColumnInfo = getFormColumnInfo(ApplyDimAreaPanelEnum.MAIN, columnList);
                setBizRowDimColumnSaveMain(mainRowDims, mainFormColumnInfo, rowDimColumn, dimNumber);
            }
            // 新的行维列插入到最后一个行维列之后，并重排顺序
            int lastRowDimColumnIndex = 0;
            for (int i = 0; i < curFormAreaColumns.size(); i++) {
                BaseColumn column = curFormAreaColumns.get(i);
                if (column instanceof RowDimensionColumn) {
                    lastRowDimColumnIndex = i + 1;
                }
            }
            curFormAreaColumns.add(lastRowDimColumnIndex, rowDimColumn);
            for (int i = 0; i < curFormAreaColumns.size(); i++) {
                curFormAreaColumns.get(i).setSort(i + 1);
            }
            // 构建行维度默认范围值
            setDefaultMemberRanges(dimNumber, curFormAreaColumns, dimViewMap);

        }
        if (targetPanel == TempDimConfigType.HIDEDIM && sourcePanel==TempDimConfigType.ROWDIM) {
            removeColumnRowdim(dimNumber, curFormAreaColumns);
        }
        this.cacheColumnInfo(columnList, true);
    }

    /**
     * Removes the moved dimension's mapping from data columns pulled from the model, since a
     * dimension now on the hidden panel is no longer shown as a row dimension in their entry.
     */
    private void removeColumnRowdim(String dimNumber, List<BaseColumn> curFormAreaColumns) {
        List<BaseColumn> dimensionDataColumn = curFormAreaColumns.stream().filter(e -> e instanceof DimensionDataColumn &&
                e.getIspullfrommodel()).collect(Collectors.toList());
        for (BaseColumn baseColumn : dimensionDataColumn) {
            List<DataMapDimension> dataMapDimensions = ((DimensionDataColumn) baseColumn).getDataMapDimensions();
            dataMapDimensions.removeIf(dim -> dim.getDimNum().equals(dimNumber));
        }
    }

    /**
     * Builds default member ranges for a newly placed row dimension from the direct children of
     * its root member, which is looked up by the dimension's own number. Each child becomes an
     * all-scope range flagged as a variable when the number is one. The ranges go to the first row
     * column for that dimension.
     */
    private void setDefaultMemberRanges(String dimNumber, List<BaseColumn> curFormAreaColumns, Map<String, Long> dimViewMap) {
        List<DimensionMemberRange> dimensionMemberRanges = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        Member member = dimension.getMember(dimNumber);
        List<Member> memberList = modelCacheHelper.getDirectSort(member);
        for (Member memberChild : memberList) {
            DimensionMemberRange model = new DimensionMemberRange();
            model.setId(memberChild.getId().toString());
            model.setScope(String.valueOf(RangeEnum.ALL.getIndex()));
            model.setNumber(memberChild.getNumber());
            model.setName(memberChild.getName());
            model.setPid(memberChild.getParentId().toString());
            model.setVar(TemplateVarCommonUtil.checkIsVar(model.getNumber(), dimNumber));
            dimensionMemberRanges.add(model);
        }
        Optional<BaseColumn> first = curFormAreaColumns.stream().filter(e -> e instanceof RowDimensionColumn
                && ((RowDimensionColumn) e).getDimNumber().equals(dimNumber)).findFirst();
        if (first.isPresent()) {
            BaseColumn baseColumn = first.get();
            RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
            rowDimensionColumn.setDimensionMemberRanges(dimensionMemberRanges);
        }
    }


    /**
     * 将维度从源面板移除
     *
     * @param sourcePanelDimConfig 源面板维度配置信息
     * @param sourceKey            源面板key
     * @param sourceDimNumber      拖动的维度编码
     * @return 移除的配置对象
     */
    private TempDimConfig removeSourcePanelDim(Map<String, TempDimConfig> sourcePanelDimConfig, String sourceKey,
                                               String sourceDimNumber, TempDimConfigType targetPanel) {
        TempDimConfig tempDimConfig = sourcePanelDimConfig.remove(sourceDimNumber);
        if (tempDimConfig != null) {
            tempDimConfig.setPanel(targetPanel.getValue());
            tempDimConfig.setKey(targetPanel.getNumber() + dimAreaCfgService.getSuffixNum(sourceKey));
            // A dimension arriving on the hidden panel without a member gets the default member,
            // so its hidden control has a value to show.
            if (targetPanel == TempDimConfigType.HIDEDIM && StringUtils.isEmpty(tempDimConfig.getMemberId())) {
                // 将拖动信息移动到隐藏面板，并且没有设置过默认成员值，设置一下
                dimAreaCfgService.setDefaultMember(tempDimConfig, getIModelCacheHelper().getDimension(sourceDimNumber));
            }
        }
        return tempDimConfig;
    }


    /**
     * 动态构建维度样式信息
     *
     * @param dimFlexInfo            行列维配置信息
     * @param dimAreaPanelEnum       维度面板
     * @param dimToControlKeyMapping 维度与控件key缓存映射
     */
    public void dynamicBuildDimAreaPanel(DimFlexInfo dimFlexInfo, ApplyDimAreaPanelEnum dimAreaPanelEnum,
                                         Map<String, String> dimToControlKeyMapping) {
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Set<String> hideDims = dimFlexInfo.getHideDims();
        int i = 1;
        Set<String> visibleHideKeys = new HashSet<>(16);
        for (String dimNumber : hideDims) {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            // Hidden dimensions missing from the model cache are skipped without taking a slot.
            if (dimension == null) {
                continue;
            }
            String areaNumber = dimAreaPanelEnum.getNumber();
            String controlKey = areaNumber + "_" + TempDimConfigType.HIDEDIM.getNumber() + "_"
                    + "customize" + (i++);
            visibleHideKeys.add(controlKey);
            // 隐藏面板中的控件key 与 维度number映射
            dimToControlKeyMapping.put(dimNumber, controlKey);
            dimToControlKeyMapping.put(controlKey, dimNumber);
            setControlProps(controlKey, dimension.getName());
        }
        Set<String> presetHidKeys = this.getPresetControlKeys(dimAreaPanelEnum, TempDimConfigType.HIDEDIM);
        this.getView().setVisible(false, presetHidKeys.toArray(new String[0]));
        this.getView().setVisible(true, visibleHideKeys.toArray(new String[0]));
        // The whole hidden-panel pool is enabled only while the template is in save status.
        this.getView().setEnable(isSaveStatus(), presetHidKeys.toArray(new String[0]));
        Map<String, TempDimConfig> rowDimConfig = dimFlexInfo.getRowDimConfig();
        int j = 1;
        Set<String> visibleRowKeys = new HashSet<>(16);
        for (Map.Entry<String, TempDimConfig> entry : rowDimConfig.entrySet()) {
            String dimNumber = entry.getKey();
            String areaNumber = dimAreaPanelEnum.getNumber();
            String controlKey = areaNumber + "_" + TempDimConfigType.ROWDIM.getNumber() + "_"
                    + "customize" + (j++);
            visibleRowKeys.add(controlKey);
            dimToControlKeyMapping.put(dimNumber, controlKey);
            dimToControlKeyMapping.put(controlKey, dimNumber);
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            setControlProps(controlKey, dimension.getName());
        }
        Set<String> presetRowKeys = this.getPresetControlKeys(dimAreaPanelEnum, TempDimConfigType.ROWDIM);
        this.getView().setVisible(false, presetRowKeys.toArray(new String[0]));
        this.getView().setVisible(true, visibleRowKeys.toArray(new String[0]));
    }


    /**
     * Handles messages from the parent template page. reloadDimPanelData redraws the main form
     * from the cache and then the current tab. cacheOldColumnKeys replaces the stored set of saved
     * column keys with the JSON it carries.
     */
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        List<Object> param = com.getParam();
        if (operation.equals("reloadDimPanelData")) {
            loadFormDimFlexInfo(getMainPanelDimInfo(), getCacheColumnInfo());
            loadBizPlanInfo(getCurBizPlanTabKey());
        } else if (operation.equals("cacheOldColumnKeys")) {
            cacheOldColumnKeys((String) param.get(0));
        }
    }

    /**
     * 缓存已经保存到数据库的列字段集合
     *
     * @param oldColumnKeysJsonString 保存到数据库的列字段集合
     */
    private void cacheOldColumnKeys(String oldColumnKeysJsonString) {
        this.getPageCache().put("oldColumnKeys", oldColumnKeysJsonString);
    }

    /**
     * 缓存初始的列key集合
     *
     * @param columnList 加载的列集合
     */
    private void initCacheOldColumnKeys(ColumnList columnList) {
        Set<String> collect = columnList.getColumns().stream().map(BaseColumn::getKey).collect(Collectors.toSet());
        this.getPageCache().put("oldColumnKeys", SerializationUtils.toJsonString(collect));
    }

    /**
     * Returns the saved keys as a raw Set read from JSON. When nothing is cached it returns an
     * empty set, which makes every column count as unsaved.
     */
    private Set<String> getOldColumnKeys() {
        String cache = this.getPageCache().get("oldColumnKeys");
        if (StringUtils.isNotEmpty(cache)) {
            return SerializationUtils.fromJsonString(cache, Set.class);
        }
        return new HashSet<>(0);
    }


    /**
     * Returns the key held in the focused entry row. With no focused row it shows a tip and
     * returns an empty string, which callers treat as nothing selected.
     */
    private String getSelectColDimColumnKey(ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        CardEntry entryGrid = this.getControl(dimAreaPanelEnum.getColEntry());
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if (focusRow < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择列。", "ApplyTemplateDimAreaEditPlugin_21", "epm-eb-formplugin"));
            return "";
        }
        return (String) this.getModel().getValue(dimAreaPanelEnum.getColEntryColumnKey(), focusRow);
    }


    /**
     * 获取修改标题所在行的列key
     *
     * @param args 修改事件参数
     */
    private String getEditColDimColumnKey(PropertyChangedArgs args, ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        ChangeData[] changeSet = args.getChangeSet();
        int focusRow = changeSet[0].getRowIndex();
        if (focusRow < 0) {
            return "";
        }
        return (String) this.getModel().getValue(dimAreaPanelEnum.getColEntryColumnKey(), focusRow);
    }

    /**
     * 设置控件属性信息
     *
     * @param controlKey 控件key
     * @param emptyText  控件为空时提示信息
     */
    private void setControlProps(String controlKey, String emptyText) {
        Map<String, Object> prop = new HashMap<>(1);
        Map<String, Object> itemprop = new HashMap<>(1);
        itemprop.put("emptytip", new LocaleString(emptyText));
        prop.put("draggable", true);
        prop.put("droppable", true);
        prop.put("item", itemprop);
        this.getView().updateControlMetadata(controlKey, prop);

    }

    /**
     * 获取指定维度面板的预设控件key
     *
     * @param dimAreaPanelEnum 维度区枚举
     * @return 预设维度器控件key
     */
    private Set<String> getPresetControlKeys(ApplyDimAreaPanelEnum dimAreaPanelEnum, TempDimConfigType dimFlexType) {
        Set<String> controlKeys = new HashSet<>(16);
        String areaNumber = dimAreaPanelEnum.getNumber();
        String panel = dimFlexType.getNumber();
        for (int i = 1; i <= 30; i++) {
            controlKeys.add(areaNumber + "_" + panel + "_" + "customize" + i);
        }
        return controlKeys;
    }

    /**
     * Any type that is neither row nor column selects the hidden map.
     */
    private Map<String, TempDimConfig> getPanelDimConfig(DimFlexInfo dimFlexInfo, TempDimConfigType dimFlexType) {
        if (dimFlexType == TempDimConfigType.ROWDIM) {
            return dimFlexInfo.getRowDimConfig();
        } else if (dimFlexType == TempDimConfigType.COLDIM) {
            return dimFlexInfo.getColDimConfig();
        } else {
            return dimFlexInfo.getHidDimConfig();
        }
    }

    /**
     * 隐藏维度、列维度和行维度面板设置为可拖动面板
     */
    private void setPanelDraggable(ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        String hidePanelKey = String.format("%s_%s", dimAreaPanelEnum.getNumber(), TempDimConfigType.HIDEDIM.getValue());
        String rowPanelKey = String.format("%s_%s", dimAreaPanelEnum.getNumber(), TempDimConfigType.ROWDIM.getValue());
        String colPanelKey = String.format("%s_%s", dimAreaPanelEnum.getNumber(), TempDimConfigType.COLDIM.getValue());
        this.getControl(hidePanelKey).setDroppable(true);
        this.getControl(rowPanelKey).setDroppable(true);
        this.getControl(colPanelKey).setDroppable(true);
    }


    /******************************* 页签公共方法 ***********************************/

    /**
     * 缓存主表单行列维度配置信息
     *
     * @param dimFlexInfo 行列维度配置信息
     */
    private void cacheMainPanelDimInfo(DimFlexInfo dimFlexInfo, boolean setParentDataChanged) {
        this.getPageCache().put("panelDimInfo", SerializationUtils.toJsonString(dimFlexInfo));
        String json = SerializationUtils.toJsonString(dimFlexInfo.getDimConfigList());
        CommandParam commandParam = new CommandParam("eb_applytemplate_dimarea", "eb_applytemplate",
                "updateMainPanelDimInfo", new Object[]{json,setParentDataChanged});
        sendMsg(this.getView(), commandParam);
    }

    /**
     * An empty cache gives an empty layout.
     */
    private DimFlexInfo getMainPanelDimInfo() {
        String cache = this.getPageCache().get("panelDimInfo");
        if (StringUtils.isEmpty(cache)) {
            return new DimFlexInfo();
        }
        return SerializationUtils.fromJsonString(cache, DimFlexInfo.class);
    }

    /**
     * 缓存某个页签的行列维度配置信息
     *
     * @param dimAreaPanelEnum 当前维度面板
     * @param dimFlexInfo      行列维度配置信息
     */
    private void cacheCurPanelDimInfo(ApplyDimAreaPanelEnum dimAreaPanelEnum, DimFlexInfo dimFlexInfo) {
        if (dimAreaPanelEnum == ApplyDimAreaPanelEnum.BIZ) {
            BizTableConfig curBizPlanTableConfig = getCurBizPlanTableConfig();
            if (curBizPlanTableConfig != null) {
                curBizPlanTableConfig.setDimFlexInfo(dimFlexInfo);
                cacheBizTableConfig(curBizPlanTableConfig);
            }
        } else {
            cacheMainPanelDimInfo(dimFlexInfo, true);
        }
    }

    /**
     * 获取当前面板的行列维度配置信息
     *
     * @param dimAreaPanelEnum 当前维度面板
     * @return 指定维度面板的面板配置
     */
    private DimFlexInfo getCurPanelDimInfo(ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        if (dimAreaPanelEnum == ApplyDimAreaPanelEnum.BIZ) {
            BizTableConfig curBizPlanTableConfig = getCurBizPlanTableConfig();
            if (curBizPlanTableConfig != null) {
                return curBizPlanTableConfig.getDimFlexInfo();
            }
            return new DimFlexInfo();
        } else {
            return getMainPanelDimInfo();
        }
    }

    /**
     * Uses the saved layout when the form parameter has one, letting the service add any
     * dimensions the data set gained since. Otherwise it builds the data-set defaults. Either way
     * it caches the layout without the changed flag.
     */
    private DimFlexInfo getInitMainDimFexInfo() {
        DimFlexInfo dimFlexInfo = getMainDimFexInfoByFormCustomParam();
        Long dateSetId = getDateSetId();
        if (dimFlexInfo == null) {
            dimFlexInfo = getDataSetDefaultDimFexInfo(dateSetId);
        } else {
            // 校验并设置模板所有里包含的维度信息是否有新增
            dimAreaCfgService.checkAndSetNewDims(dimFlexInfo, getModelId(), dateSetId);
        }
        this.cacheMainPanelDimInfo(dimFlexInfo, false);
        return dimFlexInfo;
    }

    /**
     * 缓存维度名称和控件key之间映射信息
     *
     * @param dimToControlKeyMap 维度和控件之间映射信息
     * @param dimAreaPanelEnum   维度面板枚举
     */
    private void cacheDimToControlKeyMap(Map<String, String> dimToControlKeyMap, ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        String cacheKey = dimAreaPanelEnum == ApplyDimAreaPanelEnum.BIZ ?
                "dimToControlKeyMap_" + this.getCurBizPlanTabKey() : "dimToControlKeyMap";
        this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(dimToControlKeyMap));
    }

    /**
     * 获取当前行列维配置面板与控件之间映射
     *
     * @param dimAreaPanelEnum 维度面板枚举
     * @return 维度与控件映射
     */
    private Map<String, String> getDimToControlKeyMap(ApplyDimAreaPanelEnum dimAreaPanelEnum) {
        String cacheKey = dimAreaPanelEnum == ApplyDimAreaPanelEnum.BIZ ?
                "dimToControlKeyMap_" + this.getCurBizPlanTabKey() : "dimToControlKeyMap";
        String cache = this.getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(cache)) {
            return new HashMap<>();
        }
        return SerializationUtils.fromJsonString(cache, Map.class);
    }

    /**
     * 根据业务计划表单key移除BizConfig配置
     *
     * @param bizPlanTabKey 业务计划表单key
     */
    private void removeBizTableConfig(String bizPlanTabKey) {
        ColumnList columnList = this.getCacheColumnInfo();
        List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
        bizTableConfigList.removeIf(e -> e.getTabKey().equals(bizPlanTabKey));
        this.cacheColumnInfo(columnList, true);
    }

    /**
     * 缓存BizConfig配置
     *
     * @param bizTableConfig BizConfigList配置
     */
    private void cacheBizTableConfig(BizTableConfig bizTableConfig) {
        ColumnList columnList = getCacheColumnInfo();
        String tabKey = bizTableConfig.getTabKey();
        List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
        for (BizTableConfig tableConfig : bizTableConfigList) {
            if (tableConfig.getTabKey().equals(tabKey)) {
                tableConfig.updateData(bizTableConfig);
                this.cacheColumnInfo(columnList, true);
                return;
            }
        }
        bizTableConfigList.add(bizTableConfig);
        this.cacheColumnInfo(columnList, true);
    }

    /**
     * 根据key获取业务计划子表配置信息
     */
    private BizTableConfig getBizTableConfig(String bizTableTabKey) {
        ColumnList columnList = getCacheColumnInfo();
        List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
        for (BizTableConfig bizTableConfig : bizTableConfigList) {
            if (bizTableConfig.getTabKey().equals(bizTableTabKey)) {
                return bizTableConfig;
            }
        }
        return null;
    }

    /**
     * 获取当前选中业务计划表单的配置信息
     */
    private BizTableConfig getCurBizPlanTableConfig() {
        String curTabKey = getCurBizPlanTabKey();
        return getBizTableConfig(curTabKey);
    }


    /**
     * 创建默认的业务计划信息
     *
     * @param columnList 列集合
     */
    private void createDefaultBizPlanTabConfig(ColumnList columnList) {
        String defaultBizPlanTabKey = GlobalIdUtil.genStringId().toLowerCase();
        String defaultBizPlanTabNumber = "default";
        String defaultBizPlanTabName = ResManager.loadKDString("默认业务计划", "ApplyTemplateDimAreaEditPlugin_22", "epm-eb-formplugin");
        this.cacheCurBizPlanTabKey(defaultBizPlanTabKey);
        BizTableConfig bizTableConfig = new BizTableConfig(defaultBizPlanTabKey);
        bizTableConfig.setTabNumber(defaultBizPlanTabNumber);
        bizTableConfig.setTabName(defaultBizPlanTabName);
        setBizTableConfigDefaultData(bizTableConfig, columnList);
    }

    /**
     * 设置业务计划表单配置的默认信息
     *
     * @param bizTableConfig 业务计划默认信息
     * @param columnList     列集合
     */
    private void setBizTableConfigDefaultData(BizTableConfig bizTableConfig, ColumnList columnList) {
        Long dateSetId = getDateSetId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        // 创建业务计划子表信息，直接独立创建自己的行列维度信息，
        DimFlexInfo dimFlexInfo = getDataSetDefaultDimFexInfo(dateSetId);
        String category = ApplyDimAreaPanelEnum.BIZ.getColumnCategory();
        String tabKey = bizTableConfig.getTabKey();
        Collection<BaseColumn> columns = columnList.getColumns();
        Set<String> existKeys = columns.stream().map(BaseColumn::getKey).collect(Collectors.toSet());
        List<RowDimensionColumn> defaultDimColumns = dimAreaCfgService.getDefaultRowDimColumns(modelCacheHelper,
                dateSetId, dimFlexInfo.getRowDims(), category, existKeys);
        // 创建独立面板，获取主表单的行维度，保证与主表单的行维信息一致
        Set<String> mainRowDims = getMainPanelDimInfo().getRowDims();
        List<BaseColumn> mainColumns = getFormColumnInfo(ApplyDimAreaPanelEnum.MAIN, columnList);
        for (RowDimensionColumn defaultDimColumn : defaultDimColumns) {
            defaultDimColumn.setBizPlanTabKey(tabKey);
            String dimNumber = defaultDimColumn.getDimNumber();
            setBizRowDimColumnSaveMain(mainRowDims, mainColumns, defaultDimColumn, dimNumber);
        }
        columns.addAll(defaultDimColumns);
        bizTableConfig.setDimFlexInfo(dimFlexInfo);
        bizTableConfig.setColumnKeys(defaultDimColumns.stream().map(BaseColumn::getKey).collect(Collectors.toSet()));
        columnList.addBizTableConfig(bizTableConfig);
    }

    /**
     * 对业务表单默认的行维度字段赋值默认信息
     */
    private void setBizRowDimColumnSaveMain(Set<String> mainRowDims, List<BaseColumn> mainColumns,
                                            RowDimensionColumn bizRowDimColumn, String dimNumber) {
        if (mainRowDims.contains(dimNumber)) {
            Optional<BaseColumn> first = mainColumns.stream().filter(e -> e instanceof RowDimensionColumn
                    && ((RowDimensionColumn) e).getDimNumber().equals(dimNumber)).findFirst();
            if (first.isPresent()) {
                RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) first.get();
                bizRowDimColumn.setDimensionMemberRanges(rowDimensionColumn.getDimensionMemberRanges());
                bizRowDimColumn.setEnableDimensionRelation(rowDimensionColumn.getEnableDimensionRelation());
                bizRowDimColumn.setDimensionRelationSchemas(rowDimensionColumn.getDimensionRelationSchemas());
            }
        }
    }

    /**
     * 缓存当前选中的业务计划表单key
     *
     * @param bizPlanTabKey 业务计划表单key
     */
    private void cacheCurBizPlanTabKey(String bizPlanTabKey) {
        this.getPageCache().put("curBizPlanTabKey", bizPlanTabKey);
    }

    private String getCurBizPlanTabKey() {
        return this.getPageCache().get("curBizPlanTabKey");
    }

    private List<Dimension> getCurDataSetDims() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        return modelCacheHelper.getDimensionList(getDateSetId());
    }

    /**
     * True only when the parent page's templatestatus maps to the save status; any other status
     * counts as not editable for saved columns, drags, tab changes and hidden controls.
     */
    private boolean isSaveStatus() {
        return ApplyTempStatusEnum.SAVE == ApplyTempStatusEnum.getEnumByValue(getTemplateStatus());
    }

    private String getTemplateStatus() {
        // Status and template id are read from the parent view's model, not from this sub-page.
        return (String) (this.getView().getParentView().getModel().getValue("templatestatus"));
    }

    private Long getTemplateId() {
        return (Long) this.getView().getParentView().getModel().getValue("id");
    }

    private Long getDateSetId() {
        // The data set id comes from the dataSet form parameter; IDUtils converts it, and
        // isEmptyLong checks elsewhere treat a missing one as empty.
        return IDUtils.toLong(this.getFormCustomParam("dataSet"));
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getFormCustomParam("model"));
    }

}

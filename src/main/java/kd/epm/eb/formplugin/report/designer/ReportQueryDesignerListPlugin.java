/*
 * Drives a dialog that edits the row and column partitions of a report template model and the
 * member picks for its page dimensions. The template model JSON, dataset id, model id and a map of
 * dimension controls ("allPoint") come in as custom show parameters and are copied into the page
 * cache on first read, so later calls work from the cache. On new data the page builds one F7 per
 * page dimension, fills one entry row per partition, and caches each partition's members as JSON
 * under the control key plus "_" plus the partition key. When OK is clicked those cached members
 * are read back, the template's row and column partition lists are rebuilt, and the model JSON
 * goes back to the parent form only if both axes are complete. Page-dimension fields are added to
 * the entity type during initialize and get base data edit controls in onGetControl.
 */
package kd.epm.eb.formplugin.report.designer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.BaseEditElement;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.utils.TemplateModelHelper;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Keeps only two lazily filled fields; all other state that must last between requests lives in
 * the page cache as strings.
 */
public class ReportQueryDesignerListPlugin extends AbstractFormPlugin implements DynamicPage, CommonMethod, ReportQueryDesignerConstant {
    /**
     * Entity metadata read in bindCtrlMapping on its first call; null until then.
     */
    private EntityMetadata entityMeta = null;
    /**
     * Model cache helper, created on first use by getModelCacheHelper from the cached model id.
     */
    private IModelCacheHelper modelCacheHelper;


    @Override
    public void initialize() {
        // Page-dimension fields must exist on the entity type before data is created, so they are
        // added here; this needs getPointEntry to resolve from the cache, the show parameters or
        // the template model.
        super.initialize();
        bindCtrlMapping();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_ok is handled in click below, where it commits the edited partitions.
        addClickListeners(new String[]{"btn_ok"});

        addItemClickListeners(new String[]{"toolbaraprowpartion"});
        addItemClickListeners(new String[]{"toolbaraprankpartion"});

    }

    private Set<String> getAllF7Keys() {
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        return pointEntry.keySet();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initPageData();
    }

    private void initPageData() {
        // Reading the template first also stores the "TemplateModel" cache entry, which
        // getPointEntry falls back on.
        ITemplateModel templateModel = getTemplateModelFromShowParam();
        if (templateModel == null) {
            getView().showTipNotification(ResManager.loadKDString("获取templateModel数据失败。", "ReportQueryDesignerListPlugin_01", "epm-eb-formplugin",  new Object[0]));
            return;
        }
        // The dataset is written to the model only when IDUtils counts the id as not null.
        Long datasetId = getDataSetFormShowParam();
        if (IDUtils.isNotNull(datasetId)) {
            getModel().setValue("dataset", datasetId);
        }
        // Builds the page-dimension panel first, then fills partitions and page-dimension values
        // from the template.
        buildUpdatePage();
        initPartitionPageData(templateModel);

    }

    /**
     * Collects the dimension infos whose control key ends in "page"; keys ending in "row" or "col"
     * belong to the partition grids and are handled in setEntryColumnVisible.
     */
    private void buildUpdatePage() {
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        List<Map<String, String>> pageDimList = new ArrayList<>();

        for (Map.Entry<String, Map<String, String>> entry : pointEntry.entrySet()) {
            String key = entry.getKey();
            Map<String, String> dimInfo = entry.getValue();
            if (key.endsWith("page")) {
                pageDimList.add(dimInfo);
            }
        }

        initPageDimPanelInfo(pageDimList);
    }


    /**
     * Shows only the entry columns whose property name matches a dimension's "sign" (its F7 key)
     * and hides every other property of the entry type, including non-dimension ones such as the
     * partition key field. An empty list leaves visibility untouched.
     */
    private void setRowColPartEntryVisible(List<Map<String, String>> dimList, String partEntryEntity) {
        if (dimList.isEmpty()) {
            return;
        }
        List<String> visibleKeys = new ArrayList<>();
        List<String> hideKeys = new ArrayList<>();

        Set<String> f7Keys = dimList.stream().map(e -> e.get("sign")).collect(Collectors.toSet());
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection colEntryEntity = dataEntity.getDynamicObjectCollection(partEntryEntity);
        DataEntityPropertyCollection properties = colEntryEntity.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property :
                properties) {
            String name = property.getName();
            if (f7Keys.contains(name)) {
                visibleKeys.add(name);
            } else {
                hideKeys.add(name);
            }
        }
        getView().setVisible(true, visibleKeys.toArray(new String[0]));
        getView().setVisible(false, hideKeys.toArray(new String[0]));
    }

    /**
     * Builds a new Page holding the single "pagedimpanel" area, sets it on the view with setPage,
     * then applies it with updatePage.
     */
    private void initPageDimPanelInfo(List<Map<String, String>> pageDimList) {

        Page page = new Page();
        buildUpdateAreaPanel(pageDimList, page, "pagedimpanel");

        setPage(getView(), page);

        page.updatePage(getView());
    }

    /**
     * Adds one element per dimension info to a new area named after areaPanel. For "pagedimpanel"
     * the element is a base data edit that shows the member name; for any other panel it is a text
     * edit that carries the dimension number. The label is the model cache dimension's name when
     * the number is found there, otherwise the cached "name". Null entries are skipped.
     */
    public void buildUpdateAreaPanel(List<Map<String, String>> pageDimList, Page page, String areaPanel) {
        Area area = new Area(areaPanel);
        Style sl = getStyle();

        for (Map<String, String> dimInfo : pageDimList) {
            if (dimInfo == null)
                continue;
            String number = dimInfo.get("number");
            Dimension dimension = getModelCacheHelper().getDimension(number);

            String name = dimension != null ? dimension.getName() : dimInfo.get("name");
            String sign = dimInfo.get("sign");
            Element f7;
            if ("pagedimpanel".equals(areaPanel)) {
                f7 = new BaseEditElement(name, sign, SysDimensionEnum.getMemberTreemodelByNumber(number));
                ((BaseEditElement) f7).setDisplayProp("name");
            } else {
                f7 = new TextEditElement(name, sign, SysDimensionEnum.getMemberTreemodelByNumber(number));
                ((TextEditElement) f7).setNumber(number);
            }


            f7.addUserObject("memList", null);
            f7.addUserObject("id", dimInfo.get("id"));
            f7.setHeight(new LocaleString("45px"));
            f7.setStyle(sl);
            f7.setWidth(new LocaleString("182px"));
            f7.setFontSize(12);
            f7.setFieldTextAlign("left");
            f7.setLabelDirection("v");
            area.addElement(f7);
        }
        page.addArea(area);
    }

    /**
     * Margin of 10px on the left only; top, right and bottom are zero.
     */
    private Style getStyle() {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("0");
        mg.setBottom("0");
        mg.setRight("0");
        mg.setLeft("10px");
        sl.setMargin(mg);
        return sl;
    }

    /**
     * Order of filling: grid column headers, row partitions, column partitions, then
     * page-dimension values. metricInRow may be null, and then buildPartitionInfo fills no metric
     * column.
     */
    private void initPartitionPageData(ITemplateModel templateModel) {
        List<IPageDimensionEntry> pageDimList = templateModel.getPagemembentry();
        Boolean metricInRow = templateModel.getAreaRangeEntry().isMetricInRow();

        updateEntryEntityName(templateModel.getAreaRangeEntry());
        buildPartitionInfo(templateModel.getPartitionSetting().getRowPartition(), true, metricInRow);
        buildPartitionInfo(templateModel.getPartitionSetting().getColPartition(), false, metricInRow);

        buildPageDimPanelInfo(pageDimList);
    }

    /**
     * Relabels each partition-grid column that belongs to a row or column dimension of the
     * template with that dimension's name.
     */
    private void updateEntryEntityName(IAreaRangeEntry areaRangeEntry) {
        Map<String, String> allDimF7KeyMap = getAllDimF7KeyMap();
        List<IDimension> rowdimensions = areaRangeEntry.getRowdimensions();
        List<IDimension> coldimensions = areaRangeEntry.getColdimensions();
        updateEntryEntityName(rowdimensions, allDimF7KeyMap);
        updateEntryEntityName(coldimensions, allDimF7KeyMap);
    }

    /**
     * The dimension number is turned into its F7 control key through the two-way map; dimensions
     * with no control on the form are skipped. The row grid is checked first, so a control found
     * in both grids is relabelled only in the row grid.
     */
    private void updateEntryEntityName(List<IDimension> dimensions, Map<String, String> allDimF7KeyMap) {
        for (IDimension dimension : dimensions) {
            String number = dimension.getNumber();
            String controlKey = allDimF7KeyMap.get(number);

            EntryGrid rowEntryGrid = (EntryGrid) getControl("rowentryentity");
            EntryGrid colEntryGrid = (EntryGrid) getControl("colentryentity");
            if (getControl(controlKey) == null) {
                continue;
            }

            if (rowEntryGrid.getItems().contains(getControl(controlKey))) {
                rowEntryGrid.setColumnProperty(controlKey, "header", new LocaleString(dimension.getName()));
            } else if (colEntryGrid.getItems().contains(getControl(controlKey))) {
                colEntryGrid.setColumnProperty(controlKey, "header", new LocaleString(dimension.getName()));
            }
        }
    }




    /**
     * Sets each page dimension's F7 to the first member of its template entry and caches a
     * one-member map (id, ONLY scope index, number, name, empty pid) under the F7 key. Further
     * members are ignored; entries with no members leave the field and cache untouched, and a null
     * or empty list does nothing.
     */
    private void buildPageDimPanelInfo(List<IPageDimensionEntry> pageDimList) {
        if (CollectionUtils.isEmpty(pageDimList)) {
            return;
        }
        Map<String, String> allF7Map = getAllDimF7KeyMap();
        for (IPageDimensionEntry pageDimensionEntry : pageDimList) {
            IDimension dimension = pageDimensionEntry.getDimension();
            String dimNumber = dimension.getNumber();
            List<IDimensionMember> members = pageDimensionEntry.getMembers();
            String f7Key = allF7Map.get(dimNumber);
            if (CollectionUtils.isNotEmpty(members) && members.size() > 0) {
                IDimensionMember member = members.get(0);
                getModel().setValue(f7Key, member.getId());
                Map<String, String> map = new LinkedHashMap<>(16);
                map.put("id", member.getId().toString());
                map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
                map.put("number", member.getNumber());
                map.put("name", member.getName());
                map.put("pid", "");
                this.setCache(f7Key, SerializationUtils.toJsonString(map));
            }
        }
    }

    /**
     * Creates one entry row per partition that has dimension entries and fills each dimension
     * column with member names. Partition keys are numbered from 1, so the first row partition is
     * "rowpart1" and the third column partition "colpart3"; a partition with no entries gets no
     * row but still uses up its number and stays in the key list cached at the end. An empty
     * partition list shows a tip and caches nothing.
     */
    private void buildPartitionInfo(List<RowColPartition> rowColPartitions, boolean isRowPart, Boolean metricInRow) {

        if (rowColPartitions.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("获取行列分区信息失败。", "ReportQueryDesignerListPlugin_02", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String rowCol = isRowPart ? "row" : "col";

        List<String> rowColPartKeys = new ArrayList<>(10);

        String pre_part = isRowPart ? "rowpart" : "colpart";
        String entryEntity = isRowPart ? "rowentryentity" : "colentryentity";

        Map<String, String> allF7Map = getAllDimF7KeyMap();
        int i = 0;
        for (RowColPartition rowColPartition : rowColPartitions) {
            i++;
            String rowColPartKey = pre_part + i;
            rowColPartKeys.add(rowColPartKey);
            List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
            if (CollectionUtils.isEmpty(rowColDimensionEntries)) {
                continue;
            }
            List<IMetricDimMmeber> metricDimMmebers = rowColPartition.getMetricDimMmebers();
            List<String> curPartCacheF7Keys = new ArrayList<>(10);
            // This row index is used for every setValue in the partition, so all its dimensions
            // land on the same row.
            int newRow = getModel().createNewEntryRow(entryEntity);
            for (IRowColDimensionEntry iRowColDimensionEntry : rowColDimensionEntries) {
                IDimension dimension = iRowColDimensionEntry.getDimension();
                String dimNumber = dimension.getNumber();

                // Metric is not filled as an ordinary dimension column; its members come from
                // metricDimMmebers below.
                if ("Metric".equals(dimNumber))
                    continue;
                List<IDimensionMember> members = new ArrayList<>();

                if (CollectionUtils.isNotEmpty(iRowColDimensionEntry.getMembers())) {
                    members = iRowColDimensionEntry.getMembers();
                }

                String f7Key = allF7Map.get(dimNumber);

                // Stores the partition key on the row; updatePartitionInfo reads it back to
                // rebuild the cache keys for that row.
                getModel().setValue(getEntryEntityPartKey(isRowPart), rowColPartKey, newRow);

                List<String> names = new ArrayList<>(members.size());
                for (IDimensionMember member : members) {
                    // Display text adds the range name only when the scope is known and not ONLY;
                    // e.g. member A with ONLY and member B with another range R give "A," followed
                    // by "B" and R's name.
                    RangeEnum scope = RangeEnum.getRangeByVal(member.getScope());

                    if (scope == null || scope == RangeEnum.ONLY) {
                        names.add(member.getName());
                        continue;
                    }
                    names.add(member.getName() + scope.getName());
                }
                // With no members the field is set to an empty string and no member cache entry is
                // written, which updatePartitionInfo later reports as incomplete.
                getModel().setValue(f7Key, StringUtils.join(names, ","), newRow);

                // Cache key is the F7 key, "_" and the partition key, e.g. key K in rowpart2 is
                // cached under "K_rowpart2".
                String curPartCacheF7Key = getPartCacheF7Key(f7Key, rowColPartKey);
                if (members.size() > 0) {
                    this.setCache(curPartCacheF7Key, SerializationUtils.toJsonString(members));
                }

                curPartCacheF7Keys.add(curPartCacheF7Key);
            }
            // With no known metric position no metric column is filled and no metric key is
            // recorded for this partition.
            if (metricInRow == null) {
                continue;
            }
            // Metric members belong to row partitions when metrics are in rows and to column
            // partitions otherwise; the F7 key "ebf7_metric_row" or "ebf7_metric_col" matches that
            // axis.
            if (metricInRow && isRowPart || !metricInRow && !isRowPart) {
                String f7key = "ebf7_metric_" + rowCol;
                String curPartCacheF7Key = getCurPartF7Key(f7key, rowColPartKey);
                curPartCacheF7Keys.add(curPartCacheF7Key);

                if (metricDimMmebers.size() > 0) {
                    Object[] names = metricDimMmebers.stream().map(IBaseEntry::getName).toArray();
                    getModel().setValue(f7key, StringUtils.join(names, ","), newRow);
                    this.setCache(curPartCacheF7Key, SerializationUtils.toJsonString(metricDimMmebers));
                }
            }

            // Records which cache keys belong to this partition, under the partition key followed
            // by the dataset id.
            cacheCurPartF7Keys(rowColPartKey, curPartCacheF7Keys);
        }
        cachePartKeys(isRowPart, rowColPartKeys);
    }

    private void cacheCurPartF7Keys(String rowColPartKey, List<String> curPartCacheF7Keys) {
        Long dataSetId = getDataSetId();
        this.setCache(rowColPartKey + dataSetId, SerializationUtils.toJsonString(curPartCacheF7Keys));

    }

    /**
     * Name of the entry field that holds a row's partition key for each axis.
     */
    private String getEntryEntityPartKey(boolean isRowEntry) {
        if (isRowEntry) {
            return "rowpartkey";
        }
        return "colpartkey";
    }

    /**
     * Stores the axis key list under "all_row_part_keys" or "all_col_part_keys" followed by the
     * dataset id, so lists for different datasets in one page cache use different keys.
     */
    public void cachePartKeys(boolean isRow, List<String> tabKeys) {
        Long dataSetId = getDataSetId();
        if (isRow) {
            this.setCache("all_row_part_keys" + dataSetId, SerializationUtils.toJsonString(tabKeys));
        } else {
            this.setCache("all_col_part_keys" + dataSetId, SerializationUtils.toJsonString(tabKeys));
        }
    }


    /**
     * The helper is created from getModelId on the first call and reused for the life of this
     * plugin instance.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    /**
     * Same format as getCurPartF7Key, and the two must agree: buildPartitionInfo writes dimension
     * keys with this one and metric keys with the other, while updatePartitionInfo reads them the
     * opposite way round.
     */
    private String getPartCacheF7Key(String f7Key, String partPartKey) {
        return f7Key + "_" + partPartKey;
    }


    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据维度绑定情况设置行列分区面板 维度列的可见性
        setEntryColumnVisible();

    }


    private String getCurPartF7Key(String key, String curPartKey) {
        return key + "_" + curPartKey;
    }

    /**
     * Splits point entries by control-key suffix into row and column lists; page entries and any
     * other suffix are ignored here.
     */
    private void setEntryColumnVisible() {
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        List<Map<String, String>> rowDimList = new ArrayList<>();
        List<Map<String, String>> colDimList = new ArrayList<>();

        for (Map.Entry<String, Map<String, String>> entry : pointEntry.entrySet()) {
            String key = entry.getKey();
            Map<String, String> dimInfo = entry.getValue();
            if (key.endsWith("row")) {
                rowDimList.add(dimInfo);
            } else if (key.endsWith("col")) {
                colDimList.add(dimInfo);
            }
        }

        setRowColPartEntryVisible(rowDimList, "rowentryentity");
        setRowColPartEntryVisible(colDimList, "colentryentity");
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The dialog closes only inside updatePartitionInfo when both axes validate; otherwise it
        // stays open with a tip.
        if ("btn_ok".equals(key)) {
            updatePartitionInfo();
        }
    }

    /**
     * Rebuilds both axes on a freshly parsed template model, choosing the metric F7 info for
     * whichever axis holds metrics. Both axes are processed even when the first fails, so two
     * incomplete axes show two tips. Only when both succeed is the model serialised back to the
     * parent and the dialog closed.
     */
    private void updatePartitionInfo() {

        // Each call parses the cached JSON anew, so edits below affect only this instance and
        // nothing is written back to the cache.
        ITemplateModel templateModel = getTemplateModelFromShowParam();

        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        Boolean isMetricInRow = this.getMetricPosition();
        // Stays an empty map when the metric position is unknown; it is then never read, because
        // the metric branch below is skipped.
        Map<String, String> metricDim = new HashMap<>();
        if (isMetricInRow != null) {

            String metricF7Key = isMetricInRow ? "ebf7_metric_row" : "ebf7_metric_col";
            metricDim = getPointEntry().get(metricF7Key);
        }

        boolean rowInfoWhole = updatePartitionInfo(partitionSetting, true, isMetricInRow, metricDim);
        boolean colInfoWhole = updatePartitionInfo(partitionSetting, false, isMetricInRow, metricDim);
        if (rowInfoWhole && colInfoWhole) {
            getView().returnDataToParent(TemplateModelJSONUtil.toJSONString(templateModel));
            getView().close();
        }


    }


    /**
     * Clears the axis's partition list and appends one partition per entry row, in grid order. For
     * each row, every non-metric dimension of the axis gets an entry whose members are read from
     * the page cache under its sign, "_" and the row's partition key, then given custom properties
     * queried for the dimension's member entity. Returns false at the first dimension with no
     * cached members or, when metrics belong to this axis, no cached metric members; partitions
     * built up to then stay in the list.
     */
    private boolean updatePartitionInfo(IPartitionSetting partitionSetting, boolean isRowPart, Boolean isMetricInRow, Map<String, String> metricDim) {
        List<RowColPartition> rowColPartition = partitionSetting.getRowPartition();
        if (!isRowPart) {
            rowColPartition = partitionSetting.getColPartition();
        }
        rowColPartition.clear();

        List<Map<String, String>> rowColPointEntry = getPointEntry(isRowPart ? "row" : "col");

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(isRowPart ? "rowentryentity" : "colentryentity");

        for (DynamicObject object : entryEntity) {
            String partKey = object.getString(getEntryEntityPartKey(isRowPart));

            RowColPartition p = new RowColPartition();
            rowColPartition.add(p);

            List<IRowColDimensionEntry> pe = new ArrayList<>(16);
            p.setRowColDimensionEntries(pe);

            for (Map<String, String> dimtype : rowColPointEntry) {
                String key = dimtype.get("sign");
                // Metric columns are handled per partition below, not as ordinary dimensions.
                if (key.equals("ebf7_metric_row") || key.equals("ebf7_metric_col")) {
                    continue;
                }
                IRowColDimensionEntry rcde = new DefaultRowColDimensionEntry();
                pe.add(rcde);
                // The dimension is rebuilt from the cached point-entry strings; id and seq must be
                // numeric, since Long.valueOf and Integer.valueOf throw otherwise.
                DefaultDimension dimEntity = new DefaultDimension(Long.valueOf(dimtype.get("id") + ""), dimtype.get("name"), dimtype.get("number"), Integer.valueOf(dimtype.get("seq")));
                rcde.setDimension(dimEntity);
                List<IDimensionMember> members =  new ArrayList<>(16);
                rcde.setMembers(members);


                String curPartF7Key = getCurPartF7Key(key, partKey);
                // A missing or empty value means no members were picked for this dimension in this
                // partition.
                if (getCache(curPartF7Key) == null || kd.bos.util.StringUtils.isEmpty(getCache(curPartF7Key))) {
                    getView().showTipNotification(ResManager.loadResFormat("请完善维度“%1”的信息。", "ReportQueryDesignerListPlugin_03", "epm-eb-formplugin",  new Object[]{dimtype.get("name")}));
                    return false;
                }
                List<Map<String, Object>> dimMaps = (List<Map<String, Object>>) SerializationUtils.fromJsonString(getCache(curPartF7Key), List.class);
                // Custom properties for all member ids of this dimension come from one query,
                // keyed by member id.
                List<Long> memIds = dimMaps.stream().map(mem -> IDUtils.toLong(mem.get("id"))).collect(Collectors.toList());
                String memModel = dimtype.get("entity") + "";
                Map<Long, List<PropertyObj>> memEntitys = DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties(memIds, memModel);

                for (Map<String, Object> map : dimMaps) {
                    // Each cached member map needs a numeric scope, as Integer.parseInt throws
                    // otherwise.
                    DefaultDimMember dimMember = new DefaultDimMember(IDUtils.toLong(map.get("id") + ""), map.get("name") + "", map.get("number") + "", Integer.parseInt(map.get("scope") + ""));
                    // Copies the queried properties onto the member according to the property
                    // entries of rcde's dimension.
                    TemplateModelHelper.setMemProperty(dimMember, memEntitys, rcde.getDimension().getPropertyEntries());
                    members.add(dimMember);
                }

                if (isMetricInRow == null) {
                    continue;
                }

                // This runs inside the dimension loop, so the partition's metric list is set again
                // on each pass from the same cache key; the last pass's list is the one kept.
                if (isMetricInRow && isRowPart || !isMetricInRow && !isRowPart) {
                    List<IMetricDimMmeber> metricmembers =  new ArrayList<>(16);
                    p.setMetricDimMmebers(metricmembers);

                    // Key is the metric F7 sign, "_" and the partition key, matching what
                    // buildPartitionInfo cached through getCurPartF7Key.
                    String metricF7PartCacheKey = getPartCacheF7Key(metricDim.get("sign"), partKey);

                    String cacheMetricMemValue = getCache(metricF7PartCacheKey);

                    if (cacheMetricMemValue != null && !kd.bos.util.StringUtils.isEmpty(cacheMetricMemValue)) {
                        List<Map<String, Object>> metricMaps = (List<Map<String, Object>>) SerializationUtils.fromJsonString(cacheMetricMemValue, List.class);

                        for (Map<String, Object> map : metricMaps) {
                            IMetricDimMmeber metricmem = new DefaultMetricDimMmeber();
                            metricmem.setId(Long.valueOf(map.get("id") + ""));
                            metricmem.setNumber(map.get("number") + "");
                            metricmem.setName(map.get("name") + "");
                            // A cached metric member without decimalnum gets "2".
                            String decimalnum = map.get("decimalnum") == null ? "2" : map.get("decimalnum") + "";
                            metricmem.setDecimalnum(decimalnum);
                            metricmembers.add(metricmem);
                        }
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("维度“度量”信息填写不完整。", "ReportQueryDesignerListPlugin_04", "epm-eb-formplugin", new Object[0]));
                        return false;
                    }
                }

            }
        }

        return true;
    }

    /**
     * Derives metric placement from which metric F7 key the point map holds: the row key wins when
     * both are present, and null means neither is present or there is no point data at all.
     */
    private Boolean getMetricPosition() {
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        if (pointEntry.isEmpty()) {
            return null;
        }

        Set<String> f7Keys = pointEntry.keySet();
        if (f7Keys.contains("ebf7_metric_row")) {
            return true;
        } else if (f7Keys.contains("ebf7_metric_col")) {
            return false;
        } else {
            return null;
        }
    }


    /**
     * Returns the dimension number for a control key, or an empty string when none matches.
     */
    public String getCurrentDimNumber(String controlKey) {
        return getDimNumByCtrlKey(controlKey);
    }

    /**
     * Controls whose key starts with "ebf7" and ends with "page" are the page-dimension fields
     * added in bindCtrlMapping; each is supplied as a BasedataEdit bound to this model and view.
     */
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.startsWith("ebf7") && key.endsWith("page")) {
            BasedataEdit edit = new BasedataEdit();
            edit.setKey(e.getKey());
            edit.setModel(this.getModel());
            edit.setView(this.getView());
            e.setControl(edit);
        }
    }

    /**
     * Reduces the control key to its base key with ReportQueryHelper.getF7BaseKey and looks that
     * up in the helper's F7 map for this model and dataset; unknown keys give an empty string.
     */
    private String getDimNumByCtrlKey(String ctrlKey) {
        String dimNum = "";
        Map<String, String> baseKeyMap = ReportQueryDesignerHelper.getInstance().getAllF7Map(this.getModelId(), this.getDataSetId(), true);
        String baseCtrlKey = ReportQueryHelper.getF7BaseKey(ctrlKey);
        if (baseKeyMap.containsKey(baseCtrlKey)) {
            dimNum = baseKeyMap.get(baseCtrlKey);
        }
        return dimNum;
    }

    /**
     * The raw JSON is cached once; every call returns a newly parsed model.
     */
    private ITemplateModel getTemplateModelFromShowParam() {
        String customParam = getCache("TemplateModel");
        if (customParam == null) {
            customParam = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
            setCache("TemplateModel", customParam);
        }
        return TemplateModelJSONUtil.parseITemplateModel(customParam);
    }

    /**
     * Shares the "dataset" cache entry with getDataSetId; here an empty cached value also counts
     * as missing and is re-read from the show parameter.
     */
    private Long getDataSetFormShowParam() {
        String datasetStr = getCache("dataset");
        if (StringUtils.isEmpty(datasetStr)) {
            datasetStr = (String) this.getView().getFormShowParameter().getCustomParam("dataset");
            setCache("dataset", datasetStr);
        }
        return IDUtils.toLong(datasetStr);
    }

    /**
     * Returns the map from F7 control key to dimension info (fields such as sign, number, name,
     * id, entity and seq). Lookup order is the page cache, then the "allPoint" show parameter,
     * then derivation from the template model by ReportQueryDesignerHelper, whose result is
     * cached. An empty string gives an empty map.
     */
    private Map<String, Map<String, String>> getPointEntry() {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        String pointEntry = getCache("allPoint");
        if (pointEntry == null) {
            pointEntry = (String) this.getView().getFormShowParameter().getCustomParam("allPoint");
        }

        //从TemplateModel获取维度对象
        if (pointEntry == null && getTemplateModelFromShowParam() != null) {
            ReportQueryDesignerHelper instance = ReportQueryDesignerHelper.getInstance();
            result = instance.getPointEntryFromTemplateModel(getTemplateModelFromShowParam(), getDataSetId());
            this.setCache("allPoint", SerializationUtils.toJsonString(result));
            return result;
        }
        if (!kd.bos.util.StringUtils.isEmpty(pointEntry)) {
            result = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(pointEntry, Map.class);
            this.setCache("allPoint", pointEntry);
        }
        return result;
    }

    /**
     * Filters point entries by control-key suffix ("row" or "col"); an empty point map raises a
     * business exception asking the user to re-enter the page.
     */
    private List<Map<String, String>> getPointEntry(String panel) {
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        if (pointEntry.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("面板维度获取失败，请重新进入页面。", "ReportQueryDesignerListPlugin_05", "epm-eb-formplugin", new Object[0]));
        }
        List<Map<String, String>> dimList = new ArrayList<>();

        for (Map.Entry<String, Map<String, String>> entry : pointEntry.entrySet()) {
            String key = entry.getKey();
            Map<String, String> dimInfo = entry.getValue();
            if (key.endsWith(panel)) {
                dimList.add(dimInfo);
            }
        }
        return dimList;
    }

    /**
     * One map serves lookups both ways: each F7 key maps to its dimension number and each number
     * maps back to its F7 key. If several keys share a number, the key inserted last wins.
     */
    private Map<String, String> getAllDimF7KeyMap() {
        Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        pointEntry.forEach((f7key, dimInfo) -> {
            f7KeyMap.put(f7key, dimInfo.get("number"));
            f7KeyMap.put(dimInfo.get("number"), f7key);
        });

        return f7KeyMap;
    }


    /**
     * Model id from the page cache or, on the first call, from the "model" show parameter, which
     * is then cached.
     */
    public Long getModelId() {
        String modelId = this.getCache("model");
        if (modelId == null) {
            modelId = this.getView().getFormShowParameter().getCustomParam("model").toString();
            this.setCache("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }

    /**
     * Unlike getDataSetFormShowParam, only a null cache value triggers the show-parameter read
     * here.
     */
    private Long getDataSetId() {
        String dataset = this.getCache("dataset");
        if (dataset == null) {
            dataset = this.getView().getFormShowParameter().getCustomParam("dataset").toString();
            this.setCache("dataset", dataset);
        }
        return IDUtils.toLong(dataset);
    }

    /**
     * Page cache values are strings, so objects are stored as JSON through SerializationUtils.
     */
    private String getCache(String cacheKey) {
        return this.getPageCache().get(cacheKey);
    }

    private void setCache(String key, String value) {
        this.getPageCache().put(key, value);
    }

    /**
     * Replaces the page's entity type with a clone of the original; a clone failure is rethrown
     * unchecked.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException var3) {
            throw new RuntimeException(var3);
        }
    }

    /**
     * For each page dimension (control key ending in "page") that is not yet a property of the
     * entity type, adds a base data F7 field for the dimension's member entity into the
     * "pagedimpanel" container. entityMeta is loaded from the form's runtime metadata only while
     * it is still null.
     */
    private void bindCtrlMapping() {
        MainEntityType mainEntityType = getModel().getDataEntityType();

        DataEntityPropertyCollection props = mainEntityType.getProperties();

        if (entityMeta == null) {
            FormMetadata formMeta = (FormMetadata) ((Object) MetadataDao
                    .readRuntimeMeta(MetadataDao.getIdByNumber(
                                    mainEntityType.getName(), kd.bos.metadata.dao.MetaCategory.Form),
                            kd.bos.metadata.dao.MetaCategory.Form));
            this.entityMeta = (EntityMetadata) ((Object) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity));
        }

        Map<String, Map<String, String>> pointEntry = getPointEntry();
        pointEntry.values()
                .forEach(
                        dimInfo -> {
                            String f7Key = dimInfo.get("sign");
                            if (!props.containsKey(f7Key) && f7Key.endsWith("page")) {

                                DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("pagedimpanel"), mainEntityType, f7Key, dimInfo.get("entity"), getModel(), getView());
                            }
                        });
    }

}

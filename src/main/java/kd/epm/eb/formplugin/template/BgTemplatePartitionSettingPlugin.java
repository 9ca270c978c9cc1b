/*
 * Drives the dimension-layout and partition dialog of a budget template. Each dimension or custom
 * property is a point map holding id, name, number, member tree, seq, sign, panel and type, and
 * all points are kept as one JSON list in the page cache under allPoint. The panel value places a
 * point in the pool (panel0), fixed dimensions (panel1), page (panel2), rows (panel3) or columns
 * (panel4), and its sign is both the client control key and the runtime field name that
 * bindCtrlMapping adds to the cloned entity type. Drag-and-drop events, member selector callbacks
 * and the two partition grids write chosen members into page-cache entries keyed by sign, or by
 * column key plus ##### plus partition row id. A successful confirm from the partition tab runs
 * fillBack2TemplateModel, which validates all of this, rebuilds the ITemplateModel, stores it in
 * the parent page cache and returns it together with the formulas to clear.
 */
package kd.epm.eb.formplugin.template;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.formplugin.utils.TemplateModelHelper;
import kd.epm.eb.model.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;
import kd.epm.eb.spread.template.headerarea.DefaultHeaderAreaSetting;
import kd.epm.eb.spread.template.headerarea.HeaderAreaInfo;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.partition.TimeOffset;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin that also listens for control clicks, grid cell clicks, tab switches and focus on
 * the start-cell field. Most of its working state lives in the page cache; the fields
 * templateModel, allDims and allPropertys are restored from that cache by initialize and the lazy
 * getters.
 */
public class BgTemplatePartitionSettingPlugin extends AbstractFormPlugin implements ClickListener, CellClickListener, TabSelectListener, InputFocusListener {

    /**
     * Key of the fixed-dimension panel. Points here get control signs ending in s, and
     * fillBack2TemplateModel hands them to the variable helper as fixed (viewpoint) dimensions.
     */
    protected static final String HIDEDIMPANEL = "panel1";
    /**
     * Key of the page-dimension panel. Signs of points here carry no suffix (member tree plus seq
     * only), and every page dimension other than Entity must have cached members before saving.
     */
    protected static final String PAGEPANEL = "panel2";
    /**
     * Key of the pool panel for unassigned points; fillBack2TemplateModel refuses to save while
     * any point still sits here.
     */
    private static final String POOLPANEL = "panel0";
    /**
     * Points here become row dimensions or row header properties and get signs ending in t; the
     * literal panel3 is also compared directly in several filters below.
     */
    private static final String ROWPANEL = "panel3";// 行分区面板key
    /**
     * Points here become column dimensions or column header properties and get signs ending in t;
     * the literal panel4 is compared directly in several filters below.
     */
    private static final String RANKPANEL = "panel4";// 列分区面板key

    /**
     * Joins a grid column key and a partition row id into the page-cache key of that cell's member
     * list, e.g. column rowdimaccount and row id 123 give rowdimaccount#####123; closedCallBack
     * splits on it to recover the column key.
     */
    private static final String MY_SEPARATOR = "#####";
    /**
     * Page-cache key of the JSON point list. Several methods write the same string literally as
     * allPoint, so both spellings refer to one cache entry.
     */
    protected static final String ALL = "allPoint";

    /**
     * Key in the parent form's page cache; the value 1 marks edit mode for isEditState and is
     * written after a successful fill-back.
     */
    private static final String ISEDIT = "edit";
    private static final String ENTRYENTITY4ROW = "entryentity4row";
    private static final String ENTRYENTITY4RANK = "entryentity4rank";
    private static final String TABAP = "tabap";
    /**
     * Page-cache or custom-parameter key of the serialized template base info that
     * getTemplateModel attaches to the model.
     */
    private static final String BGTEMPLATE_INFO = "bgtemplate_info";
    private static final String TEMPLATE_MODEL = "TemplateModel";
    /**
     * Member tree model of user-defined dimensions. Such dimensions have no rowdim or rankdim grid
     * column of their own and are mapped to preset selfdefine columns instead.
     */
    private static final String USERDEFINE_MEMBERTREE_MODEL = "epm_userdefinedmembertree";
    /**
     * Holds the JSON list of row-grid column keys made visible by tabSelected; handleEntryRows
     * reads only these columns, so the entry stays unset until tabSelected has run once.
     */
    private static final String VISIBLE_ROW_FIELDKEYS = "VISIBLE_ROW_FIELDKEYS";// pageCache key
    /**
     * Holds the JSON list of column-grid keys made visible by tabSelected; handleEntryRows writes
     * nothing for the column axis while it is unset.
     */
    private static final String VISIBLE_RANK_FIELDKEYS = "VISIBLE_RANK_FIELDKEYS";// pageCache key

    // 行分区枚举维度的控件key的前缀
    private static final String PREFIX_ROWDIM = "rowdim";
    // 列分区枚举维度的控件key的前缀
    private static final String PREFIX_RANKDIM = "rankdim";
    // 用户自定义成员树枚举维度的控件key的前缀
    private static final String ROWDIM_SELFDEFINE = "rowdimselfdefine";
    /**
     * Prefix of the preset column keys for user-defined dimensions in the column grid;
     * mapAndCacheSelfdefineFields stores mappings in both directions between prefix plus index and
     * prefix plus dimension number.
     */
    private static final String RANKDIM_SELFDEFINE = "rankdimselfdefine";
    private static final String ROWMETRIC = "rowmetric";// 行分区度量
    private static final String RANKMETRIC = "rankmetric"; // 列分区度量
    /**
     * Toolbar item keys of the two partition grids, dispatched in itemClick to add, copy, delete,
     * add combined and move rows.
     */
    private static final String ITEMBT_ADDROWPARTITION = "addrowpartition";
    private static final String ITEMBT_COPYROWPARTITION = "copyrowpartition";
    private static final String ITEMBT_DELROWPARTITION = "delrowpartition";
    private static final String ITEMBT_ADDRANKPARTITION = "addrankpartition";
    private static final String ITEMBT_COPYRANKPARTITION = "copyrankpartition";
    private static final String ITEMBT_DELRANKPARTITION = "delrankpartition";
    private static final String ITEMBT_ADDCOMBINEROWPARTITION = "addcombinerowpartition";
    private static final String ITEMBT_ADDCOMBINERANKPARTITION = "addcombinerankpartition";
    private static final String ITEMBT_RANKMOVEUP = "rankmoveup";
    private static final String ITEMBT_RANKMOVEDOWN = "rankmovedown";
    private static final String ITEMBT_ROWMOVEUP = "rowmoveup";
    private static final String ITEMBT_ROWMOVEDOWN = "rowmovedown";
    /**
     * Close-callback id of the dimension property setting form, handled by
     * propertySettingCallBack.
     */
    private static final String CALLBACK_PROPERTYSETTING = "propertySetting";
    /**
     * Page-cache key of the last selected tab; afterDoOperation reads it so that a confirm on the
     * first tab only moves on to the partition tab.
     */
    private static final String CURRENT_TABKEY = "CURRENT_TABKEY";
    /**
     * Filled from allDims; template entries whose dimension number is not in this set are skipped
     * when loading, so dimensions that left the model's list drop out of the layout.
     */
    private Set<String> dimNumbers = new HashSet<>(16);// 拥有的维度全称

    /**
     * Model dimensions for the template's dataset, stored as serialized bytes in the page cache
     * under allDims; initialize and getAllDims restore or build it.
     */
    private List<IDimension> allDims;

    /**
     * Dimension numbers that never get a control: Metric always, plus every model dimension not
     * listed on the template's dataset when one is set. Filled by initEbHideDims.
     */
    private Set<String> eb_hideDim = new HashSet<>(16);

    /**
     * Parsed once by getTemplateModel and then changed in place; cacheTemplateModel writes it back
     * to the page cache as JSON so later requests see the changes.
     */
    protected ITemplateModel templateModel;

    /**
     * Runtime entity metadata of this form, read once by bindCtrlMapping and reused each time a
     * text field is added.
     */
    private EntityMetadata entityMeta = null;

    /**
     * Stays null when the model has no custom properties, in which case getPropertyByNumber
     * returns null for every number.
     */
    private List<PropertyEntry> allPropertys;// 缓存的所有自定义属性

    /**
     * Restores the dimension and property lists from the page cache or loads them the first time,
     * rebuilds dimNumbers from the dimensions, and then re-adds the cached dynamic fields to the
     * entity type so later events can read and set them.
     */
    @Override
    public void initialize() {
        super.initialize();

        // A cache hit skips the model-cache lookup; the list was stored as serialized bytes.
        if (getPageCache().get("allDims") != null) {
            allDims = (List<IDimension>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("allDims"));
        } else {
            // Builds light DefaultDimension copies from the model cache for the template's
            // dataset, keeping id, number, short number, name, seq and member tree model.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());
            allDims = new ArrayList<>(16);
            dims.forEach(d -> {
                IDimension dim = new DefaultDimension();
                dim.setId(d.getId());
                dim.setNumber(d.getNumber());
                dim.setShortNumber(d.getShortNumber());
                dim.setName(d.getName());
                dim.setDSeq(d.getSeq());
                dim.setMemberModel(d.getMemberModel());
                allDims.add(dim);
            });
            getPageCache().put("allDims", ObjectSerialUtil.toByteSerialized(allDims));
        }
        dimNumbers.clear();
        allDims.forEach(d -> dimNumbers.add(d.getNumber()));

        if (getPageCache().get("allPropertys") != null) {
            allPropertys = (List<PropertyEntry>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("allPropertys"));
        } else {
            // Loads every custom property of the model, ordered by number, together with its
            // owning dimension number and seq.
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", getModelId());
            DynamicObjectCollection propertyList = QueryServiceHelper.query("eb_customproperty",
                    "id,name,number,dimension.number,dseq",
                    builder.toArrays(),
                    "number");
            if (propertyList != null && !propertyList.isEmpty()) {
                allPropertys = new ArrayList<>(16);

                propertyList.forEach(p -> {
                    PropertyEntry propertyEntry = new PropertyEntry(p.getLong("id"), p.getString("name"), p.getString("number"), p.getString("dimension.number"));
                    propertyEntry.setDseq(p.getInt("dseq"));
                    allPropertys.add(propertyEntry);
                });
            }
            // The list is put into the cache even when no property was found and it stayed null.
            getPageCache().put("allPropertys", ObjectSerialUtil.toByteSerialized(allPropertys));
        }

        // Needs the pool, hidedim, page, row and rank field lists cached by earlier panel builds;
        // while none is cached each per-panel call returns without adding anything.
        bindCtrlMapping();
    }

    /**
     * Wires the toolbar items of both partition grids, the row and column property labels and the
     * filter label, cell clicks of both grids, tab switching and focus on the start-cell field,
     * then lets the variable helper add its own listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners("toolbaraprankpartion", "toolbaraprowpartion");
        addClickListeners("rowpropertylab", "colpropertylab", "setfilterdim");

        EntryGrid entryGrid4Row = (EntryGrid) this.getControl(ENTRYENTITY4ROW);
        entryGrid4Row.addCellClickListener(this);
        EntryGrid entryGrid4Rank = (EntryGrid) this.getControl(ENTRYENTITY4RANK);
        entryGrid4Rank.addCellClickListener(this);
        Tab tab = this.getControl(TABAP);
        tab.addTabSelectListener(this);

        TextEdit startposition = (TextEdit) this.getView().getControl("firstgrid");
        startposition.addInputFocusListener(this);

        TemplateSetBaseVarPlugUtil.registerListenerBaseVar(this, getTemplateModel().getTemplateBaseInfo().getVarBase());
    }

    /**
     * Gives the form a clone of its entity type, so the text properties added at runtime by
     * addTextFieldToMainEntity go into the clone and not into the original type returned by the
     * event.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 编制预算模板时，设置了基准财年，将表示该模板支持财年变量，预算编制时将通过具体财年替换模板中的变量，具体变量样式可以查看成员组合页签。
     * 例：样表中有 2018年、2019年、2020年、2021年，当前基准财年是2019年，则财年变量替换后为：@Y-1，@Y，@Y+1，@Y+2，样式中的@Y将会在编制时，用具体的财年替换。
     */
    private String getReturnName() {
        return ResManager.loadKDString(
                "编制预算模板时，设置了基准财年，将表示该模板支持财年变量，预算编制时将通过具体财年替换模板中的变量，具体变量样式可以查看成员组合页签。 "
                        + "例：样表中有 2018年、2019年、2020年、2021年，当前基准财年是2019年，则财年变量替换后为：@Y-1，@Y，@Y+1，@Y+2，样式中的@Y将会在编制时，用具体的财年替换。",
                "BgTemplatePartitionSettingPlugin_25",
                "epm-eb-formplugin",
                new Object[] {});
    }
    
    /**
     * Fills the help texts, then either restores the saved layout and partitions (edit mode) or
     * lays out every dimension by default (new template), and finally registers this page id and
     * the property selection with the parent form.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Must run first, because loadAllDim and checkAndLoadNewDims both skip the dimensions
        // collected in eb_hideDim.
        this.initEbHideDims();
        this.getModel().setValue("textareafield", getReturnName());
        this.getModel().setValue("textfield", ResManager.loadKDString("说明实例：", "BgTemplatePartitionSettingPlugin_26", "epm-eb-formplugin", new Object[] {}));
        if (isEditState()) {
            // Order matters: the three loaders build allPoint and the per-panel field lists,
            // checkAndLoadNewDims appends missing dimensions, bindCtrlMapping creates the fields,
            // and only after that can setTextValue and initData write values into those fields.
            ITemplateModel template = getTemplateModel();
            this.loadHidedimEntryNew(template);
            this.loadPagePointEntry(template);
            this.loadAreaPointEntry(template);
            this.getModel().setValue("checkboxfield", template.getIsHideMetric());// 隐藏度量
            checkAndLoadNewDims();
            bindCtrlMapping();
            setTextValue();
            initData();
            setDraggable();

            // 加载过滤维度缓存
            TemplateHelper.loadFilterDimsCache(template, getPageCache());
        } else {
            initPoolPanel();
            // A start cell passed by the caller prefills firstgrid for a new template.
            final String startPos = (String) this.getView().getFormShowParameter().getCustomParam("startPos");
            if (startPos != null) {
                this.getModel().setValue("firstgrid", startPos);
            }
        }

        // Lets the parent form reach this dialog through its page id.
        IPageCache parentPageCache = getView().getParentView().getService(IPageCache.class);
        parentPageCache.put("pageid", this.getView().getPageId());

        // Copies the parent's selected dimension properties into this page, so getF7itemsByDim and
        // getDimPropertys see the same selection.
        String f7dimPropertyJson = parentPageCache.get("CacheDimPropertySelected");
        if (!StringUtils.isEmpty(f7dimPropertyJson)) {
            this.getPageCache().put("CacheDimPropertySelected", f7dimPropertyJson);
        }
        // The dialog opens on the first tab; afterDoOperation relies on this value to decide what
        // confirm does.
        this.getPageCache().put(CURRENT_TABKEY, "tabpageap");
    }

    /**
     * Builds eb_hideDim. With dataset id null or 0 only Metric is hidden; otherwise every model
     * dimension not listed on the dataset is hidden as well, except Account, which is always put
     * into the allowed set.
     */
    protected void initEbHideDims() {
        // 公共隐藏维度度量;加入度量，任意设置成一个成员即可，度量成员本身用null进行判断
        eb_hideDim.add(SysDimensionEnum.Metric.getNumber());

        // 根据数据集上的维度控制明细样式行列维度和页面维度
        Long dataSetID = getTemplateModel().getTemplateBaseInfo().getDatasetID();

        if (dataSetID != null && dataSetID != 0) {
            // 科目不能隐藏
            Set<String> datasetDims = new HashSet<>(16);
            datasetDims.add(SysDimensionEnum.Account.getNumber());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dataset", "entryentity.datasetdim.number",
                    new QFilter[] { new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getDatasetID()) });
            // Each returned row carries one dimension number from the dataset's entry list.
            dynamicObjects.forEach(e -> datasetDims.add(e.getString("entryentity.datasetdim.number")));

            // This local list shadows the field; getAllDims also refills dimNumbers when allDims
            // was empty.
            List<IDimension> allDims = getAllDims();
            for (IDimension dimension : allDims) {
                if (!datasetDims.contains(dimension.getNumber())) {
                    eb_hideDim.add(dimension.getNumber());
                }
            }
        }
    }

    /**
     * Delegates loading of the fixed dimensions to the variable helper, which receives this plugin
     * and the valid dimension numbers.
     */
    private void loadHidedimEntryNew(ITemplateModel template) {
        BgTemplatePartitionSettingVarPlugin.getInstance().loadViewPointEntryVar(template, this, dimNumbers);
    }

    /**
     * Turns the template's page dimensions into page-panel points, appends them to the cached
     * point list, pushes a rebuilt page panel to the client and caches its control keys under
     * pageFields for bindCtrlMapping.
     */
    private void loadPagePointEntry(ITemplateModel template) {
        FlexPanelAp pageviewpanel = new FlexPanelAp();// 新添一个panel控件
        pageviewpanel.setKey("pagepanel");

        List<Map<String, String>> list = new ArrayList<>();
        if (template.getPagemembentry().size() > 0) {
            int size = template.getPagemembentry().size();
            for (int i = 0; i < size; i++) {
                IPageDimensionEntry pe = template.getPagemembentry().get(i);
                // Page entries whose dimension is no longer in the model are dropped, here and
                // again in initData.
                if (!dimNumbers.contains(pe.getDimension().getNumber())) {
                    continue;
                }
                IDimension dimension = getDimByNumber(pe.getDimension().getNumber());
                if (dimension == null) {
                    continue;
                }
                Map<String, String> map = new HashMap<>();
                map.put("id", dimension.getId() + "");
                map.put("name", dimension.getName());
                map.put("number", dimension.getNumber());
                /** 维度模型，表示该维度数据放在哪个成员树 */
                map.put("entity", dimension.getMemberModel());
                // Page signs have no suffix: member tree epm_entitymembertree with seq 3 gives the
                // sign epm_entitymembertree3.
                String seq = dimension.getDSeq() + "";
                map.put("seq", seq);
                map.put("sign", dimension.getMemberModel() + seq);
                map.put("panel", "panel2");
                map.put("type", "Dimension");
                list.add(map);
            }
        }

        // Appends to the current list; if the cache is still empty, getPointEntry first fills it
        // with the default layout from loadAllDim.
        List<Map<String, String>> allp = getPointEntry();
        // 放入缓存中
        allp.addAll(list);
        this.getPageCache().put("allPoint", SerializationUtils.toJsonString(allp));
        // With single and lock both false, each page point becomes an editable text field with its
        // title shown.
        addF7Items(pageviewpanel, list, false, false);

        this.updateControlMetadata("pagepanel", pageviewpanel.createControl());
        StringBuilder sb = new StringBuilder();
        // Only keys starting with epm_ or eb_ are kept, joined by semicolons with the trailing
        // separator removed, e.g. two keys give a;b.
        for (ControlAp<?> ap : pageviewpanel.getItems()) {
            if (checkControlKey(ap.getKey())) {
                sb.append(ap.getKey()).append(";");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put("pageFields", sb.toString());
    }

    /**
     * 加载行列区域的的点
     * 
     * @param template
     */
    private void loadAreaPointEntry(ITemplateModel template) {
        FlexPanelAp rowpanel = new FlexPanelAp();// 行分区panel
        rowpanel.setKey("rowpanel");
        FlexPanelAp rankpanel = new FlexPanelAp();// 列分区panel
        rankpanel.setKey("rankpanel");

        List<Map<String, String>> rowlist = new ArrayList<>();
        List<Map<String, String>> ranklist = new ArrayList<>();

        // When row header info was saved it fixes the order and also carries property headers;
        // otherwise the plain row dimension list is used in its own order.
        if (template.getAreaRangeEntry() != null && template.getAreaRangeEntry().getRowdimensions() != null
                && template.getAreaRangeEntry().getRowdimensions().size() > 0) {
            if (template.getAreaRangeEntry().getRowHeaders() != null && template.getAreaRangeEntry().getRowHeaders().size() > 0) {
                // Indexes row dimensions by number; on duplicate numbers the first one is kept.
                Map<String, IDimension> rowDimensionMap = template.getAreaRangeEntry().getRowdimensions().stream()
                        .collect(Collectors.toMap(IBaseEntry::getNumber, v -> v, (v1, v2) -> v1));
                for (IHeaderInfo rowHeader : template.getAreaRangeEntry().getRowHeaders()) {
                    Map<String, String> map = new HashMap<>();
                    if ("Dimension".equals(rowHeader.getType())) {
                        IDimension dimension = rowDimensionMap.get(rowHeader.getNumber());
                        // A header whose dimension is not in the row dimension list is skipped.
                        if (dimension == null) {
                            continue;
                        }
                        if (dimNumbers.contains(dimension.getNumber())) {
                            addDimension2List(rowlist, map, dimension, ROWPANEL);
                        }
                    } else if ("Property".equals(rowHeader.getType())) {
                        // Property headers are added without the dimNumbers check;
                        // addProperty2List itself skips numbers unknown to allPropertys.
                        addProperty2List(rowlist, rowHeader, map, ROWPANEL);
                    }
                }

            } else {
                int size = template.getAreaRangeEntry().getRowdimensions().size();
                for (int i = 0; i < size; i++) {
                    IDimension dimension = template.getAreaRangeEntry().getRowdimensions().get(i);
                    if (!dimNumbers.contains(dimension.getNumber())) {
                        continue;
                    }
                    Map<String, String> map = new HashMap<>();
                    addDimension2List(rowlist, map, dimension, ROWPANEL);
                }
            }
        }
        // The column area follows the same two paths: saved column headers first, plain column
        // dimensions otherwise.
        if (template.getAreaRangeEntry() != null && template.getAreaRangeEntry().getColdimensions() != null
                && template.getAreaRangeEntry().getColdimensions().size() > 0) {
            if (template.getAreaRangeEntry().getColHeaders() != null && template.getAreaRangeEntry().getColHeaders().size() > 0) {
                Map<String, IDimension> colDimensionMap = template.getAreaRangeEntry().getColdimensions().stream()
                        .collect(Collectors.toMap(IBaseEntry::getNumber, v -> v, (v1, v2) -> v1));
                for (IHeaderInfo colHeader : template.getAreaRangeEntry().getColHeaders()) {
                    Map<String, String> map = new HashMap<>();
                    if ("Dimension".equals(colHeader.getType())) {
                        IDimension dimension = colDimensionMap.get(colHeader.getNumber());
                        if (dimension == null) {
                            continue;
                        }
                        if (dimNumbers.contains(dimension.getNumber())) {
                            addDimension2List(ranklist, map, dimension, RANKPANEL);
                        }
                    } else if ("Property".equals(colHeader.getType())) {
                        addProperty2List(ranklist, colHeader, map, RANKPANEL);
                    }
                }

            } else {
                int size = template.getAreaRangeEntry().getColdimensions().size();
                for (int i = 0; i < size; i++) {
                    IDimension dimension = template.getAreaRangeEntry().getColdimensions().get(i);
                    if (!dimNumbers.contains(dimension.getNumber())) {
                        continue;
                    }
                    Map<String, String> map = new HashMap<>();
                    addDimension2List(ranklist, map, dimension, RANKPANEL);
                }
            }
        }

        // Row points are appended before column points, both after the points already cached.
        List<Map<String, String>> allp = getPointEntry();
        allp.addAll(rowlist);
        allp.addAll(ranklist);
        // 放入缓存中
        this.getPageCache().put("allPoint", SerializationUtils.toJsonString(allp));

        // A panel and its field list are rebuilt only when the area has at least one point, so an
        // empty area leaves any rowFields or rankFields cached earlier untouched.
        if (rowlist.size() > 0) {
            addF7Items(rowpanel, rowlist, true, true);
            this.updateControlMetadata("rowpanel", rowpanel.createControl());
            StringBuilder sb = new StringBuilder();
            for (ControlAp<?> ap : rowpanel.getItems()) {
                if (checkControlKey(ap.getKey())) {
                    sb.append(ap.getKey()).append(";");
                }
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            this.getPageCache().put("rowFields", sb.toString());
        }
        if (ranklist.size() > 0) {
            addF7Items(rankpanel, ranklist, true, true);
            this.updateControlMetadata("rankpanel", rankpanel.createControl());
            StringBuilder sb = new StringBuilder();
            for (ControlAp<?> ap : rankpanel.getItems()) {
                if (checkControlKey(ap.getKey())) {
                    sb.append(ap.getKey()).append(";");
                }
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            this.getPageCache().put("rankFields", sb.toString());
        }
    }

    /**
     * 将属性添加到维度列表中
     * 
     * @param list
     * @param headerInfo
     * @param map
     * @param panel
     */
    private void addProperty2List(List<Map<String, String>> list, IHeaderInfo headerInfo, Map<String, String> map, String panel) {
        // Null arguments or a header number not found in allPropertys add nothing.
        if (list == null || headerInfo == null || map == null) {
            return;
        }
        PropertyEntry property = getPropertyByNumber(headerInfo.getNumber());
        if (property == null) {
            return;
        }
        map.put("id", property.getId() + "");
        map.put("name", property.getName());
        map.put("number", property.getNumber());
        String seq = property.getDseq() + "";
        map.put("seq", seq);
        // The sign is built by DimPropertyHelper with suffix t, so checkControlKey and
        // setTextValue treat it like any row or column label.
        map.put("sign", DimPropertyHelper.getPropertySign(property.getNumber(), seq, "t"));
        map.put("panel", panel);
        map.put("type", "Property");
        // refDim links the property to its dimension; clearPropertyByHasPropertyDimDrop removes it
        // through this link and addSelProperty2All uses it to place new properties.
        map.put("refDim", property.getRefDimNumber());
        list.add(map);
    }

    /**
     * 将维度添加到维度列表中
     * 
     * @param list
     * @param map
     * @param dimension
     * @param panel
     */
    private void addDimension2List(List<Map<String, String>> list, Map<String, String> map, IDimension dimension, String panel) {
        // Returns without adding when any argument is null or the number is not a current model
        // dimension.
        if (list == null || map == null || dimension == null) {
            return;
        }
        // Id, name, seq and member tree come from allDims rather than from the passed template
        // dimension, so the current model values are shown.
        IDimension dim = getDimByNumber(dimension.getNumber());
        if (dim == null) {
            return;
        }
        map.put("id", dim.getId() + "");
        map.put("name", dim.getName());
        map.put("number", dim.getNumber());
        map.put("entity", dim.getMemberModel());
        String seq = dim.getDSeq() + "";
        map.put("seq", seq);
        // Row and column signs end in t, e.g. member tree epm_accountmembertree with seq 2 gives
        // epm_accountmembertree2t.
        map.put("sign", dim.getMemberModel() + seq + "t");
        map.put("panel", panel);
        map.put("type", "Dimension");
        list.add(map);
    }

    /**
     * 将模板中尚未出现的新维度加入固定维度面板，并补充到模板的固定维度中
     */
    private void checkAndLoadNewDims() {
        List<Map<String, String>> listBeforeCheck = getPointEntry();
        List<Map<String, String>> listNewDims = new ArrayList<>();

        if (this.allDims == null || listBeforeCheck == null) {
            return;
        }
        // Numbers already laid out; a model dimension counts as new when it is neither here nor in
        // eb_hideDim.
        Set<String> dimsBefore = new HashSet<>(16);
        listBeforeCheck.forEach(map -> dimsBefore.add(map.get("number")));

        this.allDims.forEach(dim -> {
            if (!dimsBefore.contains(dim.getNumber()) && !eb_hideDim.contains(dim.getNumber())) {
                Map<String, String> map = new HashMap<>();
                map.put("id", dim.getId() + "");
                map.put("name", dim.getName());
                map.put("number", dim.getNumber());
                map.put("shortnumber", dim.getShortNumber());
                map.put("entity", dim.getMemberModel());
                map.put("seq", dim.getDSeq() + "");
                // New dimensions land in the fixed panel with an s sign and keep their short
                // number for the default member lookup below.
                map.put("sign", dim.getMemberModel() + dim.getDSeq() + "s");
                map.put("panel", HIDEDIMPANEL);
                map.put("type", "Dimension");
                listNewDims.add(map);
            }
        });

        if (!listNewDims.isEmpty()) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

            listNewDims.forEach(newDim -> {
                IViewPointDimensionEntry viewPointDimensionEntry = new DefaultViewPointDimensionEntry();
                IDimension dimension = new DefaultDimension();
                dimension.setId(Long.parseLong(newDim.get("id")));
                dimension.setNumber(newDim.get("number"));
                dimension.setShortNumber(newDim.get("shortnumber"));
                dimension.setName(newDim.get("name"));
                dimension.setDSeq(Integer.parseInt(newDim.get("seq")));
                IDimensionMember dimensionMember = new DefaultDimMember();
                Member member = null;
                // When the main/sub control helper reports the template's new dimension as
                // collected, the default member is the one whose number equals the dimension
                // number; otherwise it is the short number followed by None.
                if (BgmdMainSubControlHelper.getInstance().checkTemplateNewDimIsCollect(this.getModelId(),
                        templateModel.getTemplateBaseInfo().getId())) {
                    member = modelCacheHelper.getMemberByAnyView(dimension.getNumber(), newDim.get("number"));
                } else {
                    member = modelCacheHelper.getMemberByAnyView(dimension.getNumber(), newDim.get("shortnumber") + "None");
                }
                // If no member is found, the entry keeps an empty DefaultDimMember.
                if (member != null) {
                    dimensionMember.setId(member.getId());
                    dimensionMember.setNumber(member.getNumber());
                    dimensionMember.setName(member.getName());
                }
                viewPointDimensionEntry.setDimension(dimension);
                viewPointDimensionEntry.setMember(dimensionMember);
                // Each new dimension is also appended to the template's fixed (viewpoint) entries
                // so the model matches the panel.
                getTemplateModel().getViewpointmembentry().add(viewPointDimensionEntry);
            });

            // New points are placed in front of the existing ones in the cached list.
            listNewDims.addAll(listBeforeCheck);
            getPageCache().put("allPoint", SerializationUtils.toJsonString(listNewDims));// 将所有新维度添加进去

            // Only the fixed panel is rebuilt, since only it gained points.
            initPageViewPanel("hidedim");// 更新

        }

    }

    /**
     * 对预制的自定义维度字段进行重新映射，缓存序号与维度编码的对应关系
     */
    private void mapAndCacheSelfdefineFields() {
        // Collects user-defined dimensions from the point list by their member tree model.
        Set<String> selfdims = new HashSet<>(16);
        for (Map<String, String> map : getPointEntry()) {
            if (USERDEFINE_MEMBERTREE_MODEL.equals(map.get("entity"))) {
                selfdims.add(map.get("number"));
            }
        }
        if (!selfdims.isEmpty()) {
            // Indexes follow HashSet iteration order. For a dimension D at index 0 the cache gets
            // rowdimselfdefine0 to rowdimselfdefineD and rowdimselfdefineD to rowdimselfdefine0,
            // plus the same pair with the rankdimselfdefine prefix.
            String[] s = selfdims.toArray(new String[selfdims.size()]);
            int size = s.length;
            for (int i = 0; i < size; i++) {
                getPageCache().put(ROWDIM_SELFDEFINE + i, ROWDIM_SELFDEFINE + s[i]);
                getPageCache().put(ROWDIM_SELFDEFINE + s[i], ROWDIM_SELFDEFINE + i);
                getPageCache().put(RANKDIM_SELFDEFINE + i, RANKDIM_SELFDEFINE + s[i]);
                getPageCache().put(RANKDIM_SELFDEFINE + s[i], RANKDIM_SELFDEFINE + i);
            }
        }

    }

    /**
     * Lets the variable helper load the saved fixed-dimension values, passing the variable id and
     * number map so variables display by name.
     */
    private void initDataViewpointNew(Map<String, Map<String, String>> varNumberNameMap) {
        // 默认值加载
        BgTemplatePartitionSettingVarPlugin.getInstance().initDataViewpintVar(varNumberNameMap, this, getModel(), dimNumbers);
    }

    /**
     * 需要将保存的数据加载到控件中，先获取viewpoint中的数据，在获取pageview中的数据
     */
    private void initData() {
        String dimNumber = null;
        List<Map<String, String>> list;

        // 缓存变量表
        Map<String, Map<String, String>> varNumberNameMap = null;
        // Variable id and number map fetched once and shared by the fixed and page dimensions.
        varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", getTemplateModel().getModelId());

        initDataViewpointNew(varNumberNameMap);

        // For each page dimension the member list is cached as JSON under member tree plus seq,
        // which is the page control sign, and the joined member names are shown in that control.
        if (templateModel.getPagemembentry().size() > 0) {
            int size = templateModel.getPagemembentry().size();
            for (int i = 0; i < size; i++) {
                dimNumber = templateModel.getPagemembentry().get(i).getDimension().getNumber();
                if (!dimNumbers.contains(dimNumber)) {
                    continue;
                }
                List<IDimensionMember> members = templateModel.getPagemembentry().get(i).getMembers();
                list = new ArrayList<>(members.size());
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < members.size(); j++) {
                    Map<String, String> map = new HashMap<>(8);

                    String id = String.valueOf(members.get(j).getId());
                    String number = String.valueOf(members.get(j).getNumber());
                    String name = String.valueOf(members.get(j).getName());
                    map.put("scope", String.valueOf(members.get(j).getScope()));
                    map.put("number", number);
                    // TemplateVarUtil may replace id and name with their variable forms; number
                    // and scope are stored as saved.
                    map.put("id", TemplateVarUtil.getVarNameID(false, dimNumber, number, id, varNumberNameMap));
                    map.put("name", TemplateVarUtil.getVarNameID(true, dimNumber, number, name, varNumberNameMap));
                    list.add(map);
                    buildMultiSelectF7ReturnValue(sb, String.valueOf(members.get(j).getName()), members.get(j).getScope());
                }
                String entity = SysDimensionEnum.getMemberTreemodelByNumber(templateModel
                        .getPagemembentry().get(i).getDimension().getNumber());
                IDimension iDimension = this.getDimByNumber(dimNumber);
                if (iDimension != null) {
                    String seq = this.getDimByNumber(dimNumber).getDSeq() + "";
                    entity = entity + seq;
                    // The display is only set when at least one member produced text, but the
                    // member list is cached either way.
                    if (StringUtils.isNotEmpty(sb.toString())) {
                        this.getModel().setValue(entity, getMultiSelectF7ReturnValue(sb));
                    }
                    this.getPageCache().put(entity, SerializationUtils.toJsonString(list));
                }
            }
        }

        // Must run before the partition rows are read, because user-defined dimensions are
        // resolved through the selfdefine cache entries it writes.
        mapAndCacheSelfdefineFields();
        // Without partition info the grids stay empty and no start cell, time offset or metric
        // axis is restored.
        PartitionInfo partitionInfo = (templateModel.getPartitionSetting() == null ? null : templateModel.getPartitionSetting().getPartitionInfo());
        if (partitionInfo == null) {
            return;
        }
        this.getModel().setValue("firstgrid", partitionInfo.getStartposition());// 起始单元格
        this.getModel().setValue("timeoffset", partitionInfo.getTimeOffset().getNum());
        this.getModel().setValue("offsetcombo", partitionInfo.getTimeOffset().getOffsetType());

        Boolean isMetricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
        // Radio value 1 means metrics in rows and 2 means metrics in columns; a null flag is
        // treated as columns.
        this.getModel().setValue("radiogroupfield", Boolean.TRUE.equals(isMetricInRow) ? 1 : 2);

        String sKey = null;
        DynamicObject entryRowEntity = null;
        boolean isCombine = false;// 该分区是否组合

        // 是否保存了每个维度的查看视图
        boolean isSaveDimensionViewIdTemplate = true;

        // Creates one grid row per saved row partition and gives each a fresh global id; every
        // cached cell value below is keyed by that id.
        if (templateModel.getPartitionSetting().getRowPartition().size() > 0) {// 行分区
            getModel().batchCreateNewEntryRow(ENTRYENTITY4ROW, templateModel.getPartitionSetting().getRowPartition().size());
            long[] entryRowIds = DB.genGlobalLongIds(templateModel.getPartitionSetting().getRowPartition().size());
            int size = templateModel.getPartitionSetting().getRowPartition().size();
            for (int i = 0; i < size; i++) {
                entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY4ROW, i);
                // 加载entryRowID
                entryRowEntity.set("id", entryRowIds[i] + "");
                // 该分区是否组合
                isCombine = templateModel.getPartitionSetting().getRowPartition().get(i).isCombine();
                // Combined partitions are flagged on the grid row, and cellClick will not open a
                // member selector for them.
                entryRowEntity.set("entryentity4rowiscombine", isCombine);
                List<IRowColDimensionEntry> dimensionEntries = templateModel.getPartitionSetting().getRowPartition().get(i).getRowColDimensionEntries();

                int js = dimensionEntries.size();
                for (int j = 0; j < js; j++) {
                    // Saved entries for dimensions not in the model are ignored.
                    if (dimNumbers.contains(dimensionEntries.get(j).getDimension().getNumber())) {
                        List<IDimensionMember> members = dimensionEntries.get(j).getMembers();
                        list = new ArrayList<>(members.size());
                        StringBuilder sb = new StringBuilder();
                        for (int k = 0; k < members.size(); k++) {
                            Map<String, String> map = new HashMap<>();
                            map.put("id", String.valueOf(members.get(k).getId()));
                            map.put("scope", String.valueOf(members.get(k).getScope()));
                            map.put("number", String.valueOf(members.get(k).getNumber()));
                            map.put("name", String.valueOf(members.get(k).getName()));
                            list.add(map);
                            buildMultiSelectF7ReturnValue(sb, String.valueOf(members.get(k).getName()), members.get(k).getScope());
                        }
                        // 加载显示值
                        String entity = SysDimensionEnum
                                .getMemberTreemodelByNumber(dimensionEntries.get(j).getDimension().getNumber());
                        // 控件上进行设置显示值
                        if (!USERDEFINE_MEMBERTREE_MODEL.equals(entity)) {
                            // Standard dimensions use column rowdim plus the lowercase number,
                            // e.g. Account gives rowdimaccount, with the members cached under
                            // rowdimaccount#####<row id>.
                            this.getModel().setValue(PREFIX_ROWDIM + dimensionEntries.get(j).getDimension().getNumber().toLowerCase(),
                                    getMultiSelectF7ReturnValue(sb), i);
                            this.getPageCache().put(PREFIX_ROWDIM + dimensionEntries.get(j).getDimension().getNumber().toLowerCase() + MY_SEPARATOR + entryRowIds[i],
                                    SerializationUtils.toJsonString(list));

                            /**
                             * 处理维度绑定的维度视图
                             */
                            IRowColDimensionEntry iRowColDimensionEntry = dimensionEntries.get(j);
                            if (iRowColDimensionEntry != null) {
                                DefaultRowColDimensionEntry defaultRowColDimensionEntry = (DefaultRowColDimensionEntry) iRowColDimensionEntry;
                                // A saved view number is resolved through eb_dimensionview to an
                                // id; otherwise a saved view id is used. If neither exists for a
                                // dimension that supports views, isSaveDimensionViewIdTemplate
                                // becomes false.
                                if (StringUtils.isNotEmpty(defaultRowColDimensionEntry.getViewNumber())) {
                                    DynamicObject dynamicObject = getDimensionView(dimensionEntries, j, defaultRowColDimensionEntry);
                                    if (dynamicObject != null) {
                                        this.getPageCache().put(
                                                PREFIX_ROWDIM + dimensionEntries.get(j).getDimension().getNumber().toLowerCase() + MY_SEPARATOR + entryRowIds[i]
                                                        + "viewId",
                                                dynamicObject.getString("id"));
                                    }
                                } else if (StringUtils.isNotEmpty(defaultRowColDimensionEntry.getViewId())) {
                                    this.getPageCache().put(
                                            PREFIX_ROWDIM + dimensionEntries.get(j).getDimension().getNumber().toLowerCase() + MY_SEPARATOR + entryRowIds[i]
                                                    + "viewId",
                                            defaultRowColDimensionEntry.getViewId());
                                } else if (isSaveDimensionViewIdTemplate
                                        && !isNoViewDimension(defaultRowColDimensionEntry.getDimension().getNumber())) {
                                    isSaveDimensionViewIdTemplate = false;
                                }
                            }
                        } else {
                            // 自定义维度用用户自定义的维度number英文和自带的自定义的数字进行映射在赋值
                            sKey = this.getPageCache().get(ROWDIM_SELFDEFINE + dimensionEntries.get(j).getDimension().getNumber());
                            // A user-defined dimension goes to the preset column mapped by
                            // mapAndCacheSelfdefineFields; without a mapping its members are not
                            // restored.
                            if (sKey != null) {
                                this.getModel().setValue(sKey, getMultiSelectF7ReturnValue(sb), i);
                                this.getPageCache().put(sKey + MY_SEPARATOR + entryRowIds[i], SerializationUtils.toJsonString(list));

                                /**
                                 * 处理维度绑定的维度视图
                                 */
                                IRowColDimensionEntry iRowColDimensionEntry = dimensionEntries.get(j);
                                if (iRowColDimensionEntry != null) {
                                    DefaultRowColDimensionEntry defaultRowColDimensionEntry = (DefaultRowColDimensionEntry) iRowColDimensionEntry;
                                    if (StringUtils.isNotEmpty(defaultRowColDimensionEntry.getViewNumber())) {
                                        DynamicObject dynamicObject = getDimensionView(dimensionEntries, j, defaultRowColDimensionEntry);
                                        if (dynamicObject != null) {
                                            this.getPageCache().put(sKey + MY_SEPARATOR + entryRowIds[i] + "viewId", dynamicObject.getString("id"));
                                        }
                                    } else if (StringUtils.isNotEmpty(defaultRowColDimensionEntry.getViewId())) {
                                        this.getPageCache().put(sKey + MY_SEPARATOR + entryRowIds[i] + "viewId", defaultRowColDimensionEntry.getViewId());
                                    } else if (isSaveDimensionViewIdTemplate
                                            && !isNoViewDimension(defaultRowColDimensionEntry.getDimension().getNumber())) {
                                        isSaveDimensionViewIdTemplate = false;
                                    }
                                }
                            }

                        }
                    }
                    // Metric members of a row partition are restored only when metrics sit in
                    // rows; the column shows the comma-joined names and two cache entries hold the
                    // member maps and the id list.
                    if (Boolean.TRUE.equals(isMetricInRow)
                            && templateModel.getPartitionSetting().getRowPartition().get(i).getMetricDimMmebers().size() > 0) {
                        List<IMetricDimMmeber> metricDimMmebers = templateModel.getPartitionSetting().getRowPartition().get(i).getMetricDimMmebers();
                        StringBuilder sb = new StringBuilder();
                        List<String> metrics = new ArrayList<>(16);
                        List<Map<String, String>> list1 = new ArrayList<>();
                        metricDimMmebers.forEach(m -> {
                            Map<String, String> map = new HashMap<>();
                            map.put("id", m.getId() + "");
                            map.put("number", m.getNumber());
                            map.put("name", m.getName());
                            map.put("scope", m.getScope() + "");
                            if (null != m.getUse()) {
                                map.put("use", m.getUse());
                            }
                            list1.add(map);
                            sb.append(m.getName()).append(",");
                            metrics.add(m.getId() + "");

                        });

                        this.getModel().setValue(ROWMETRIC, getMultiSelectF7ReturnValue(sb), i);
                        this.getPageCache().put(ROWMETRIC + MY_SEPARATOR + entryRowIds[i], SerializationUtils.toJsonString(list1));
                        // The metrics entry holds only member ids as strings, stored under the
                        // cell key plus metrics.
                        this.getPageCache().put(ROWMETRIC + MY_SEPARATOR + entryRowIds[i] + "metrics", SerializationUtils.toJsonString(metrics));

                    }
                }

            }
        }
        // Column partitions are restored the same way, using rankdim columns and the rankmetric
        // column when metrics sit in columns.
        if (templateModel.getPartitionSetting().getColPartition().size() > 0) {// 列分区
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY4RANK, templateModel.getPartitionSetting().getColPartition().size());
            long[] entryRowIds = DB.genGlobalLongIds(templateModel.getPartitionSetting().getColPartition().size());
            int size = templateModel.getPartitionSetting().getColPartition().size();
            for (int i = 0; i < size; i++) {
                entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY4RANK, i);
                // 加载entryRowID
                entryRowEntity.set("id", entryRowIds[i] + "");
                // 该分区是否组合
                isCombine = templateModel.getPartitionSetting().getColPartition().get(i).isCombine();
                entryRowEntity.set("entryentity4rankiscombine", isCombine);
                List<IRowColDimensionEntry> dimensionEntries = templateModel.getPartitionSetting().getColPartition().get(i).getRowColDimensionEntries();
                int js = dimensionEntries.size();
                for (int j = 0; j < js; j++) {
                    if (dimNumbers.contains(dimensionEntries.get(j).getDimension().getNumber())) {
                        List<IDimensionMember> members = dimensionEntries.get(j).getMembers();
                        list = new ArrayList<>(members.size());
                        StringBuilder sb = new StringBuilder();
                        for (int k = 0; k < members.size(); k++) {
                            Map<String, String> map = new HashMap<>();
                            map.put("id", String.valueOf(members.get(k).getId()));
                            map.put("scope", String.valueOf(members.get(k).getScope()));
                            map.put("number", String.valueOf(members.get(k).getNumber()));
                            map.put("name", String.valueOf(members.get(k).getName()));
                            list.add(map);
                            buildMultiSelectF7ReturnValue(sb, String.valueOf(members.get(k).getName()), members.get(k).getScope());

                        }
                        // 加载显示值,如果不是用户自定义维度直接进行赋值
                        String entity = SysDimensionEnum
                                .getMemberTreemodelByNumber(dimensionEntries.get(j).getDimension().getNumber());
                        if (!USERDEFINE_MEMBERTREE_MODEL.equals(entity)) {
                            // 控件上进行设置显示值
                            this.getModel().setValue(PREFIX_RANKDIM + dimensionEntries.get(j).getDimension().getNumber().toLowerCase(),
                                    getMultiSelectF7ReturnValue(sb), i);
                            this.getPageCache().put(PREFIX_RANKDIM + dimensionEntries.get(j).getDimension().getNumber().toLowerCase() + MY_SEPARATOR + entryRowIds[i],
                                    SerializationUtils.toJsonString(list));

                            /**
                             * 处理维度绑定的维度视图
                             */
                            IRowColDimensionEntry iRowColDimensionEntry = dimensionEntries.get(j);
                            if (iRowColDimensionEntry != null) {
                                DefaultRowColDimensionEntry defaultRowColDimensionEntry = (DefaultRowColDimensionEntry) iRowColDimensionEntry;
                                if (StringUtils.isNotEmpty(defaultRowColDimensionEntry.getViewNumber())) {
                                    DynamicObject dynamicObject = getDimensionView(dimensionEntries, j, defaultRowColDimensionEntry);
                                    if (dynamicObject != null) {
                                        this.getPageCache().put(
                                                PREFIX_RANKDIM + dimensionEntries.get(j).getDimension().getNumber().toLowerCase() + MY_SEPARATOR + entryRowIds[i]
                                                        + "viewId",
                                                dynamicObject.getString("id"));
                                    }
                                } else if (StringUtils.isNotEmpty(defaultRowColDimensionEntry.getViewId())) {
                                    this.getPageCache().put(
                                            PREFIX_RANKDIM + dimensionEntries.get(j).getDimension().getNumber().toLowerCase() + MY_SEPARATOR + entryRowIds[i]
                                                    + "viewId",
                                            defaultRowColDimensionEntry.getViewId());
                                } else if (isSaveDimensionViewIdTemplate
                                        && !isNoViewDimension(defaultRowColDimensionEntry.getDimension().getNumber())) {
                                    isSaveDimensionViewIdTemplate = false;
                                }
                            }
                        } else {
                            // 自定义维度用用户自定义的维度number英文和自带的自定义的数字进行映射在赋值
                            sKey = this.getPageCache().get(RANKDIM_SELFDEFINE + dimensionEntries.get(j).getDimension().getNumber());
                            if (sKey != null) {
                                this.getModel().setValue(sKey, getMultiSelectF7ReturnValue(sb), i);
                                this.getPageCache().put(sKey + MY_SEPARATOR + entryRowIds[i], SerializationUtils.toJsonString(list));

                                /**
                                 * 处理维度绑定的维度视图
                                 */
                                IRowColDimensionEntry iRowColDimensionEntry = dimensionEntries.get(j);
                                if (iRowColDimensionEntry != null) {
                                    DefaultRowColDimensionEntry defaultRowColDimensionEntry = (DefaultRowColDimensionEntry) iRowColDimensionEntry;
                                    if (StringUtils.isNotEmpty(defaultRowColDimensionEntry.getViewNumber())) {
                                        DynamicObject dynamicObject = getDimensionView(dimensionEntries, j, defaultRowColDimensionEntry);
                                        if (dynamicObject != null) {
                                            this.getPageCache().put(sKey + MY_SEPARATOR + entryRowIds[i] + "viewId", dynamicObject.getString("id"));
                                        }
                                    } else if (StringUtils.isNotEmpty(defaultRowColDimensionEntry.getViewId())) {
                                        this.getPageCache().put(sKey + MY_SEPARATOR + entryRowIds[i] + "viewId", defaultRowColDimensionEntry.getViewId());
                                    } else if (isSaveDimensionViewIdTemplate
                                            && !isNoViewDimension(defaultRowColDimensionEntry.getDimension().getNumber())) {
                                        isSaveDimensionViewIdTemplate = false;
                                    }
                                }
                            }
                        }
                        // The member list is also cached under the member tree name of the
                        // dimension.
                        this.getPageCache().put(entity, SerializationUtils.toJsonString(list));
                    }
                    if (Boolean.FALSE.equals(isMetricInRow)
                            && templateModel.getPartitionSetting().getColPartition().get(i).getMetricDimMmebers().size() > 0) {
                        List<IMetricDimMmeber> metricDimMmebers = templateModel.getPartitionSetting().getColPartition().get(i).getMetricDimMmebers();
                        StringBuilder sb = new StringBuilder();
                        List<String> metrics = new ArrayList<>(16);
                        List<Map<String, String>> list1 = new ArrayList<>();
                        metricDimMmebers.forEach(m -> {
                            Map<String, String> map = new HashMap<>();
                            map.put("id", m.getId() + "");
                            map.put("number", m.getNumber());
                            map.put("name", m.getName());
                            map.put("scope", m.getScope() + "");
                            if (null != m.getUse()) {
                                map.put("use", m.getUse());
                            }
                            list1.add(map);
                            sb.append(m.getName()).append(",");
                            metrics.add(m.getId() + "");
                        });

                        this.getModel().setValue(RANKMETRIC, getMultiSelectF7ReturnValue(sb), i);
                        this.getPageCache().put(RANKMETRIC + MY_SEPARATOR + entryRowIds[i], SerializationUtils.toJsonString(list1));
                        this.getPageCache().put(RANKMETRIC + MY_SEPARATOR + entryRowIds[i] + "metrics", SerializationUtils.toJsonString(metrics));

                    }
                }

            }
        }

        // Set only when every viewable dimension entry carried a view; handleEntryRows then clears
        // the template's stale per-row view keys before writing the new ones.
        if (isSaveDimensionViewIdTemplate) {
            this.getPageCache().put("isSaveDimensionViewIdTemplate", "true");
        }

    }

    /**
     * 得到维度视图
     * 
     * @param dimensionEntries
     * @param j
     * @param defaultRowColDimensionEntry
     * @return
     */
    private DynamicObject getDimensionView(List<IRowColDimensionEntry> dimensionEntries, int j, DefaultRowColDimensionEntry defaultRowColDimensionEntry) {
        // Finds the view by model, view number and the entry's dimension id; returns null when
        // none matches.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and(new QFilter("number", "=", defaultRowColDimensionEntry.getViewNumber()));
        qFilter.and(new QFilter("dimension", "=", dimensionEntries.get(j).getDimension().getId()));
        return BusinessDataServiceHelper.loadSingle("eb_dimensionview", "id", qFilter.toArray());
    }

    /**
     * Dimensions for which a missing view does not clear isSaveDimensionViewIdTemplate: budget
     * period, metric, audit trail, version, currency, data type and account.
     */
    private boolean isNoViewDimension(String dimensionNumber) {
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber) // 预算期间
                || SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)// 度量
                || SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber) // 审计轨迹
                || SysDimensionEnum.Version.getNumber().equals(dimensionNumber) // 版本
                || SysDimensionEnum.Currency.getNumber().equals(dimensionNumber) // 币种
                || SysDimensionEnum.DataType.getNumber().equals(dimensionNumber) // 数据类型
                || SysDimensionEnum.Account.getNumber().equals(dimensionNumber); // 科目
    }

    /**
     * New-template path: default layout first, then selfdefine mappings, then the fixed, row, page
     * and column panels, their fields, default members and drag settings; the pool panel is not
     * built here.
     */
    private void initPoolPanel() {
        loadAllDim();
        mapAndCacheSelfdefineFields();
        initPageViewPanel("hidedim");
        initPageViewPanel("row");
        initPageViewPanel("page");
        initPageViewPanel("rank");
        bindCtrlMapping();
        setDefaultValue();
        setDraggable();
    }

    /**
     * Builds the default layout and overwrites the cached point list: Entity and Version on the
     * page, Account in rows, BudgetPeriod in columns and every other visible dimension in the
     * fixed panel.
     */
    private void loadAllDim() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());

        Set<String> defaultPageDims = new HashSet<>(16);
        // 组织、版本维度加入页面区域
        defaultPageDims.add(SysDimensionEnum.Entity.getNumber());
        defaultPageDims.add(SysDimensionEnum.Version.getNumber());
        // 科目维度加入行区
        Set<String> defaultRowDims = new HashSet<>(16);
        defaultRowDims.add(SysDimensionEnum.Account.getNumber());
        // 预算期间加入列区，其他维度放入固定维度区
        Set<String> defaultColDims = new HashSet<>(16);
        defaultColDims.add(SysDimensionEnum.BudgetPeriod.getNumber());

        List<Map<String, String>> list = new ArrayList<>(dims.size());
        for (Dimension d : dims) {
            // 把前台不需要加载的各种维度干掉
            if (eb_hideDim.contains(d.getNumber())) {
                continue;
            }
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(d.getId()));
            map.put("name", d.getName());
            map.put("number", d.getNumber());
            /** 维度模型，表示该维度数据放在哪个成员树 */
            map.put("entity", d.getMemberModel());

            map.put("shortnumber", d.getShortNumber());
            map.put("seq", String.valueOf(d.getSeq()));
            map.put("type", "Dimension");

            // 初始化时默认的维度放入到特定的panel中
            if (defaultPageDims.contains(d.getNumber())) {
                // Page signs get no suffix, column and row signs get t and fixed signs get s;
                // handelSign applies the same rule after a drag.
                map.put("sign", d.getMemberModel() + d.getSeq());
                map.put("panel", PAGEPANEL);
            } else if (defaultColDims.contains(d.getNumber())) {
                map.put("sign", d.getMemberModel() + d.getSeq() + "t");
                map.put("panel", RANKPANEL);
            } else if (defaultRowDims.contains(d.getNumber())) {
                map.put("sign", d.getMemberModel() + d.getSeq() + "t");
                map.put("panel", ROWPANEL);
            } else {
                map.put("sign", d.getMemberModel() + d.getSeq() + "s");
                map.put("panel", HIDEDIMPANEL);
            }
            list.add(map);
        }

        this.getPageCache().put(ALL, SerializationUtils.toJsonString(list));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            String[] msg = translateMessage(eventArgs);
            String target = msg[0], source = msg[1];
            // Only dynamic controls, whose keys start with epm_ or eb_, can be dragged.
            if (checkControlKey(source)) {
                boolean clear = interChange(target, source);
                // When the source changed panel its cached members are dropped; the change flag is
                // held at false while changesign is reset, then set back to true.
                if (clear) {
                    getPageCache().put(source, null);
                    getPageCache().put("change", "false");
                    getModel().setValue("changesign", "");
                    getPageCache().put("change", "true");
                }
                // All five panels are rebuilt because a move touches two panels and also rewrites
                // the moved point's sign.
                initPageViewPanel("pool");
                initPageViewPanel("hidedim");
                initPageViewPanel("page");
                initPageViewPanel("row");
                initPageViewPanel("rank");
                setTextValue();
                setDraggable();
                // A Version dimension dropped into the page panel gets its default member with
                // scope 40, found through its new sign.
                if (PAGEPANEL.equals(target) && source != null && source.startsWith(SysDimensionEnum.Version.getMemberTreemodel())) {
                    // 设置版本默认值
                    for (Map<String, String> map : getPointEntry()) {
                        if (map != null && source.startsWith(map.get("sign"))) {
                            initDefaultValue(map.get("sign"), map.get("entity"), map.get("number"), "40",
                                    IDUtils.toLong(map.get("id")));
                            break;
                        }
                    }
                }
                this.getModel().setDataChanged(true);
                getPageCache().put("tabpageapChanged", "true");
                List<Map<String, String>> all = getPointEntry();
                if (CollectionUtils.isNotEmpty(all)) {
                    // Dimensions now in rows or columns are removed from the filter dimension
                    // cache.
                    Set<String> rangeDims = all.stream().filter(map -> "panel3".equalsIgnoreCase(map.get("panel")) || "panel4".equalsIgnoreCase(map.get("panel")))
                            .map(v -> v.get("number")).collect(Collectors.toSet());
                    TemplateHelper.removeSetFilterDimsCache(rangeDims, getPageCache());
                }
            }
        }
    }

    private void initViewPointPanelNew(FlexPanelAp pageviewpanel, List<Map<String, String>> list) {
        // Fixed-dimension items are built like page items, as editable text fields with titles.
        addF7Items(pageviewpanel, list, false, false);
    }

    /**
     * 按区域重建面板中的控件，并缓存面板中的控件key
     * 
     * @param item
     */
    private void initPageViewPanel(String item) {
        FlexPanelAp pageviewpanel = new FlexPanelAp();// 新添一个panel控件
        // The panel key is the item plus panel, e.g. row gives rowpanel, and its field list is
        // cached under rowFields; an unknown item yields an empty panel.
        pageviewpanel.setKey(item + "panel");
        // 所有点
        List<Map<String, String>> list = new ArrayList<>();
        switch (item) {
            case "pool":
                for (Map<String, String> map : getPointEntry()) {
                    if ("panel0".equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                // Pool, row and column items are locked text fields, while fixed and page items
                // are editable.
                addF7Items(pageviewpanel, list, true, true);
                break;
            case "hidedim":
                for (Map<String, String> map : getPointEntry()) {
                    if (HIDEDIMPANEL.equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                initViewPointPanelNew(pageviewpanel, list);
                break;
            case "page":
                for (Map<String, String> map : getPointEntry()) {
                    if (PAGEPANEL.equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                addF7Items(pageviewpanel, list, false, false);
                break;
            case "row":
                for (Map<String, String> map : getPointEntry()) {
                    if (ROWPANEL.equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                addF7Items(pageviewpanel, list, true, true);
                break;
            case "rank":
                for (Map<String, String> map : getPointEntry()) {
                    if (RANKPANEL.equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                addF7Items(pageviewpanel, list, true, true);
                break;
            default:
                break;
        }
        this.updateControlMetadata(item + "panel", pageviewpanel.createControl());
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : pageviewpanel.getItems()) {
            if (checkControlKey(ap.getKey())) {
                sb.append(ap.getKey()).append(";");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        // bindCtrlMapping reads this list to add the matching fields.
        this.getPageCache().put(item + "Fields", sb.toString());
    }

    /**
     * Returns a fresh copy parsed from the cache on every call, so any change must be written back
     * under allPoint; an empty cache is first filled with the default layout.
     */
    protected List<Map<String, String>> getPointEntry() {
        if (this.getPageCache().get(ALL) == null) {
            loadAllDim();
        }
        return (List<Map<String, String>>) SerializationUtils.fromJsonString((String) this.getPageCache().get(ALL), List.class);
    }

    /**
     * Moves or reorders the source point. A panel target moves it to the end of the list in that
     * panel; a control target inserts it at the target's position, changing panel when the two
     * differ. Returns true when the point changed panel, so the caller clears its cached members,
     * and false when a confirmation was opened instead.
     */
    private boolean interChange(String target, String source) {
        boolean clear = false;
        int num = -1;
        String sourcePanel = "";
        List<Map<String, String>> list = getPointEntry();
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> map = list.get(i);
            if (source.equals(map.get("sign"))) {
                sourcePanel = map.get("panel");
                num = i;
                break;
            }
        }
        // Nothing moves when the source sign is unknown, the target is empty or the source already
        // sits in the target panel; the list is still written back.
        if (!StringUtils.isEmpty(sourcePanel) && !StringUtils.isEmpty(target) && !sourcePanel.equals(target)) {
            if (POOLPANEL.equals(target) || HIDEDIMPANEL.equals(target) || PAGEPANEL.equals(target) || ROWPANEL.equals(target)
                    || RANKPANEL.equals(target)) {
                // Custom property points stay in their panel; the exception aborts the drop.
                if (source.startsWith("eb_customproperty")) {
                    throw new KDBizException(ResManager.loadKDString("属性控件不可拖动至其他面板。", "BgTemplatePartitionSettingPlugin_32", "epm-eb-formplugin", new Object[] {}));
                }
                Map<String, String> map = list.get(num);
                // Moving Entity into rows or columns while an entity page-view formula is set
                // first asks for confirmation; the callback id carries the target panel, and
                // confirmCallBack replays the drop.
                if (SysDimensionEnum.Entity.getNumber().equals(map.get("number")) && (ROWPANEL.equals(target) || RANKPANEL.equals(target))
                        && TemplateFormulaUtil.hasSetFormula(getTemplateModel().getFormulaMap(), FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber()) && !isFromCallBack) {
                    getView().showConfirm(ResManager.loadKDString("组织维度放在行列维将撤销已设置的预算组织编制属性，是否继续？", "BgFixTemplateDimSettingPlugin_12", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("clearFormular_entityPageView" + target, this));
                    return false;
                }
                map.put("panel", target);
                // The moved point goes to the end of the list, which is also its display position
                // in the new panel.
                list.remove(num);
                list.add(map);
                // Dropping an entity, user-defined or account dimension also removes its property
                // points and property selections.
                clearPropertyByHasPropertyDimDrop(list, map);
                clear = true;
                // Clears the old display value, and for a key ending in p also the field without
                // that suffix.
                getModel().setValue(source, null);
                if (source.endsWith("p")) {
                    getModel().setValue(source.substring(0, source.length() - 1), null);
                }
                this.getView().updateView(source);
                String sign = map.get("sign");
                // Rewrites the suffix for the new panel, e.g. epm_accountmembertree2t dropped into
                // panel1 becomes epm_accountmembertree2s.
                sign = handelSign(sign, map.get("panel"));
                map.put("sign", sign);
            } else if (checkControlKey(target)) {
                // Locates target and source by sign to reorder within a panel or across panels.
                int tarumn = -1;
                int sornum = -1;
                for (int i = 0; i < list.size(); i++) {
                    Map<String, String> map = list.get(i);
                    if (target.equals(map.get("sign"))) {
                        tarumn = i;
                    }
                    if (source.equals(map.get("sign"))) {
                        sornum = i;
                    }
                }
                Map<String, String> tar = list.get(tarumn);
                Map<String, String> sor = list.get(sornum);

                boolean isDifferentPanel = false;
                if (!tar.get("panel").equals(sor.get("panel"))) {
                    if (source.startsWith("eb_customproperty")) {
                        throw new KDBizException(ResManager.loadKDString("属性控件不可拖动至其他面板。", "BgTemplatePartitionSettingPlugin_32", "epm-eb-formplugin", new Object[] {}));
                    }
                    if (SysDimensionEnum.Entity.getNumber().equals(sor.get("number"))
                            && (ROWPANEL.equals(tar.get("panel")) || RANKPANEL.equals(tar.get("panel")))
                            && TemplateFormulaUtil.hasSetFormula(getTemplateModel().getFormulaMap(), FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber())
                            && !isFromCallBack) {
                        getView().showConfirm(ResManager.loadKDString("组织维度放在行列维将撤销已设置的预算组织编制属性，是否继续？", "BgFixTemplateDimSettingPlugin_12", "epm-eb-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("clearFormular_entityPageView" + tar.get("panel"), this));
                        return false;
                    }
                    isDifferentPanel = true;
                    sor.put("panel", tar.get("panel"));
                    clear = true;
                    getModel().setValue(source, null);
                    if (source.endsWith("p")) {
                        getModel().setValue(source.substring(0, source.length() - 1), null);
                    }
                    this.getView().updateView(source);
                    String sign = sor.get("sign");
                    sign = handelSign(sign, sor.get("panel"));
                    sor.put("sign", sign);
                }
                // The source is reinserted at the index the target had.
                list.remove(sor);
                list.add(tarumn, sor);
                if (isDifferentPanel) {
                    clearPropertyByHasPropertyDimDrop(list, sor);
                }
            }
        }
        this.getPageCache().put("allPoint", SerializationUtils.toJsonString(list));
        return clear;
    }

    /**
     * Set by confirmCallBack just before it replays an Entity drop, so interChange skips the
     * confirmation that triggered the replay.
     */
    private boolean isFromCallBack = false;

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (callBackId != null && callBackId.startsWith("clearFormular_entityPageView")) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                this.clearFormula(FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber());
                String sign = null;
                for (Map<String, String> map : getPointEntry()) {
                    if (map != null && SysDimensionEnum.Entity.getNumber().equals(map.get("number"))) {
                        sign = map.get("sign");
                        break;
                    }
                }
                if (sign != null) {
                    isFromCallBack = true;
                    customEvent(new CustomEventArgs(this, "", "drop", "[\"" + callBackId.replaceAll("clearFormular_entityPageView", "") + "\",\"" + sign + "\"]"));
                }
            }
            // Other callback ids and a No answer end here without further action.
            return;
        }
    }

    /**
     * 清除预算设置属性
     * 
     * @param type
     *            公式类型
     */
    private void clearFormula(String type) {
        // Does not edit the formula map; it collects the keys of formulas of the given type into
        // clearFormulas, which handlePageDataAndClose returns to the parent, and sets that entry
        // to null when none match.
        if (type == null) {
            return;
        }
        ITemplateModel templateModel = getTemplateModel();
        Map<String, Map<String, String>> formulaMap = null;
        if (templateModel != null && (formulaMap = templateModel.getFormulaMap()) != null) {
            Set<String> clearFormulas = new HashSet<>(16);
            for (Map.Entry<String, Map<String, String>> entry : formulaMap.entrySet()) {
                Map<String, String> map = entry.getValue();
                if (type.equals(map.get("formulaType"))) {
                    clearFormulas.add(entry.getKey());
                }
            }
            if (!clearFormulas.isEmpty()) {
                getPageCache().put("clearFormulas", SerializationUtils.toJsonString(clearFormulas));
            } else {
                getPageCache().put("clearFormulas", null);
            }
        }
    }

    /**
     * Only dimensions of the entity, user-defined and account trees carry properties; moving one
     * removes its property points from the list and its entries, matched by dimnum, from the
     * cached property selection.
     */
    private void clearPropertyByHasPropertyDimDrop(List<Map<String, String>> list, Map<String, String> map) {
        if (list == null || map == null) {
            return;
        }
        List<String> needDims = Arrays.asList("epm_entitymembertree", "epm_userdefinedmembertree", "epm_accountmembertree");
        if ("Dimension".equals(map.get("type"))) {
            if (needDims.contains(map.get("entity"))) {
                list.removeIf(e -> "Property".equals(e.get("type")) && map.get("number").equals(e.get("refDim")));

                String propertyCache = this.getPageCache().get("CacheDimPropertySelected");
                if (StringUtils.isNotEmpty(propertyCache)) {
                    List<Map<String, String>> propertyMap = SerializationUtils.fromJsonString(propertyCache, List.class);
                    propertyMap.removeIf(e -> map.get("number").equals(e.get("dimnum")));
                    this.getPageCache().put("CacheDimPropertySelected", SerializationUtils.toJsonString(propertyMap));
                }
            }
        }

    }

    /**
     * 按目标面板调整控件key的后缀
     * 
     * @param sign
     * @param panel
     * @return
     */
    private String handelSign(String sign, String panel) {
        // Strips one trailing s, t or p, then appends s for the fixed panel, t for row, column or
        // pool, and nothing for the page panel, e.g. epm_entitymembertree3t moved to panel2
        // becomes epm_entitymembertree3.
        sign = (sign.endsWith("s") || sign.endsWith("t") || sign.endsWith("p")) ? sign.substring(0, sign.length() - 1) : sign;
        if (panel.equals(HIDEDIMPANEL))
            sign = sign + "s";
        else if (panel.equals(ROWPANEL) || panel.equals(RANKPANEL) || panel.equals(POOLPANEL))
            sign = sign + "t";
        return sign;
    }

    /**
     * Parses a two-item JSON string array by trimming the brackets, splitting on commas and
     * removing each item's quotes, e.g. ["panel3","x2t"] gives panel3 and x2t; it assumes no value
     * contains a comma.
     */
    private String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    /**
     * For every control whose sign ends in t, shows the point name as a read-only label.
     */
    private void setTextValue() {
        List<Map<String, String>> list = getPointEntry();
        for (Map<String, String> map : list) {
            if (map.get("sign").endsWith("t") && checkControlKey(map.get("sign"))) {
                this.getModel().setValue(map.get("sign"), map.get("name"));
                this.getView().setEnable(false, map.get("sign"));
                this.getView().updateView(map.get("sign"));
            }
        }
    }

    /** 设置拖动 */
    private void setDraggable() {// 该控件上有必要所有控件都加上拖动，点也可以拖到这里
        // 放置的面板
        this.getControl(POOLPANEL).setDroppable(true);
        this.getControl(HIDEDIMPANEL).setDroppable(true);
        this.getControl(PAGEPANEL).setDroppable(true);
        this.getControl(ROWPANEL).setDroppable(true);
        this.getControl(RANKPANEL).setDroppable(true);
        // 控件
        List<Map<String, String>> ap = (List<Map<String, String>>) SerializationUtils.fromJsonString((String) this.getPageCache().get(ALL), List.class);
        for (Map<String, String> map : ap) {
            this.getControl(map.get("sign")).setDraggable(true);
            this.getControl(map.get("sign")).setDroppable(true);
        }
    }

    /**
     * 绑定控件
     */
    private void bindCtrlMapping() {

        bindCtrlMapping("pool");
        bindCtrlMapping("hidedim");
        bindCtrlMapping("page");
        bindCtrlMapping("row");
        bindCtrlMapping("rank");

    }

    /**
     * For each cached key not yet on the entity type, adds text properties and runtime controls to
     * the panel container; labels in rows and columns also get their names set.
     */
    private void bindCtrlMapping(String item) {
        String f7MapFields = this.getPageCache().get(item + "Fields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }

        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();

        // The form's runtime entity metadata is read once and reused by later calls on this plugin
        // instance.
        if (this.entityMeta == null) {
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                    MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form),
                    MetaCategory.Form);
            // 初始化 EntityMetadata
            this.entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        }

        String[] fields = f7MapFields.split(";");
        for (String field : fields) {
            // Property signs: the prefix and every t are removed to find the property number, and
            // only the property field itself is added.
            if (field.startsWith("eb_customproperty") && !props.containsKey(field)) {
                String number = field.replaceAll("eb_customproperty", "");
                number = number.replaceAll("t", "");
                // 加入属性名称
                addTextFieldToMainEntity((Container) getControl(item + "panel"), mainEntityType, entityMeta, field, getModel(), getView());
                PropertyEntry propertyEntry = getPropertyByNumber(number);
                if (StringUtils.isNotEmpty(number) && propertyEntry != null && ("row".equals(item) || "rank".equals(item))) {
                    this.getModel().setValue(field, propertyEntry.getName());
                }

            } else {
                // Dimension signs: removing digits and one suffix gives the member tree, and the
                // rest without s, t and p is the seq, e.g. epm_entitymembertree3t gives
                // epm_entitymembertree and 3.
                String basedataEntity = field.replaceAll("\\d+", "");
                if (basedataEntity.endsWith("s") || basedataEntity.endsWith("t") || basedataEntity.endsWith("p")) {
                    basedataEntity = basedataEntity.substring(0, basedataEntity.length() - 1);
                }
                String number = field.replaceAll(basedataEntity, "");
                number = number.replaceAll("s", "");
                number = number.replaceAll("t", "");
                number = number.replaceAll("p", "");
                // Adds the plain field for page values, the p field for scope, the s field for
                // fixed values and the t field for labels, so a point can be shown in any panel
                // after a drag.
                if (!props.containsKey(field)) {
                    addTextFieldToMainEntity((Container) getControl(item + "panel"), mainEntityType, entityMeta, basedataEntity + number, getModel(), getView());
                    // 加入成员scope,添加到f7后面加P关键字的，添加的字段加了P的，方便到界面加载的时候区分
                    addTextFieldToMainEntity((Container) getControl(item + "panel"), mainEntityType, entityMeta, basedataEntity + number + "p", getModel(), getView());
                    // 页面视图控件加入
                    this.bindCtrlMappingViewPintNew(item, mainEntityType, basedataEntity, number);
                    // 加入成员名称
                    addTextFieldToMainEntity((Container) getControl(item + "panel"), mainEntityType, entityMeta, basedataEntity + number + "t", getModel(), getView());
                    getDimByDseq(Integer.parseInt(number));
                    IDimension temDimension = getDimByDseq(Integer.parseInt(number));
                    // Row and column labels show the dimension name found by seq.
                    if (StringUtils.isNotEmpty(number) && temDimension != null && ("row".equals(item) || "rank".equals(item))) {
                        this.getModel().setValue(basedataEntity + number + "t", temDimension.getName());
                    }
                }

            }
        }
    }

    /**
     * 加入固定维度控件对应的字段
     * 
     * @param item
     * @param mainEntityType
     * @param basedataEntity
     * @param number
     */
    private void bindCtrlMappingViewPintNew(String item, MainEntityType mainEntityType, String basedataEntity, String number) {
        // Adds the s field through the shared DataEntityUtils helper rather than the local method.
        DataEntityUtils.addTextFieldToMainEntity((Container) getControl(item + "panel"), mainEntityType, entityMeta, basedataEntity + number + "s", getModel(), getView());
    }

    /**
     * Registers a text property on the entity type, and on the grid's row type when the container
     * is an entry grid, adds a TextField to the entity metadata, and attaches a runtime text
     * control bound to this model and view to the container.
     */
    private void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view) {

        TextProp fieldprop = new TextProp();
        fieldprop.setName(fieldKey);
        targetEntity.addProperty(fieldprop);
        if ((Object) targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(fieldprop);
        }

        FieldAp field = new FieldAp();
        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);
        field.setFireUpdEvt(true);
        TextField textFiled = new TextField();
        textFiled.setKey(fieldKey);
        textFiled.setEntityMetadata(entityMeta);
        entityMeta.getItems().add(textFiled);
        field.setField(textFiled);
        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);

    }

    /**
     * Sends an updateControlMetadata client action with the key and the new metadata; a missing
     * items list becomes an empty array, so the client receives an empty panel.
     */
    protected void updateControlMetadata(String key, Map<String, Object> ctl) {
        List<Object> paras = new ArrayList<>(2);
        // 控件key
        paras.add(key);
        // 更新控件元标
        if (ctl.get("items") == null)
            ctl.put("items", new Object[] {});
        paras.add(ctl);
        ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("updateControlMetadata", paras);
    }

    /**
     * 由于没有多选F7
     * @param pageviewpanel
     * 
     * @param list
     * @param single
     *            是 单选
     */
    protected void addF7Items(FlexPanelAp pageviewpanel, List<Map<String, String>> list, boolean single, boolean lock) {
        EntryFieldAp f7Field;
        Object o;
        for (Map<String, String> e : list) {
            f7Field = new EntryFieldAp();
            f7Field.setName(new LocaleString(e.get("name")));
            f7Field.setWidth(new LocaleString("200px"));
            f7Field.setKey(e.get("sign"));
            f7Field.setQuickAddNew(false);
            f7Field.setFireUpdEvt(true);
            // Entity member tree controls in the page panel are read-only.
            if ("epm_entitymembertree".equals(e.get("entity"))
                    && (PAGEPANEL.equals(e.get("panel")) || "rowpanel".equals(e.get("panel")) || "rankpanel".equals(e.get("panel")))) {
                f7Field.setLock("new,edit,view");// 行列维 页面维组织维度设置只读
            }
            // All row and column controls are read-only, since their members are chosen in the
            // partition grids.
            if (ROWPANEL.equals(e.get("panel")) || RANKPANEL.equals(e.get("panel"))) {
                f7Field.setLock("new,edit,view");
            }
            // A basedata field is built only when single is true and lock is false; with the
            // arguments used in this class every item becomes a text field.
            if (single & !lock) {
                o = single ? new BasedataField() : new MulBasedataField();
                if (o.getClass().equals(BasedataField.class))
                    ((BasedataField) o).setViewDetail(false);
                if (single)
                    ((BasedataField) o).setBaseEntityId(e.get("entity"));
            } else {
                f7Field.setShowTitle(false);
                o = new TextField();
                // Unlocked items use edit style 1 and show their title; locked items hide it.
                if (!lock) {
                    ((TextField) o).setEditStyle(1);
                    f7Field.setShowTitle(true);
                }
            }

            f7Field.setField((Field) o);
            f7Field.setFieldTextAlign("center");
            f7Field.setHeight(new LocaleString("40px"));
            Style style = new Style();
            Margin margin = new Margin();
            Padding padding = new Padding();
            padding.setRight("1px");
            padding.setLeft("30px");
            margin.setLeft("10px");
            margin.setRight("10px");
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            style.setPadding(padding);
            f7Field.setStyle(style);
            if (single && lock) {
                f7Field.setLabelDirection("h");
            }
            f7Field.setFireUpdEvt(true);
            // Dimension labels in rows and columns are bold, property labels are not.
            if ((ROWPANEL.equals(e.get("panel")) || RANKPANEL.equals(e.get("panel")))
                    && !e.get("sign").startsWith("eb_customproperty")) {
                f7Field.setFontWeight("bold");
            }
            pageviewpanel.getItems().add(f7Field);
        }

    }

    private void getControlViewpointNew(OnGetControlArgs e, Long modelID) {
        // Lets the variable helper supply the control for a fixed-dimension key.
        BgTemplatePartitionSettingVarPlugin.getInstance().getControlViewpointVar(e, modelID, this, getModel());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        Long modelID = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (checkControlKey(ctrlKey) && !ctrlKey.endsWith("_id")) {// 过滤掉bos默认的字段
            if (ctrlKey.endsWith("s")) {
                getControlViewpointNew(e, modelID);
            } else if (ctrlKey.endsWith("t")) {
                TextEdit edit = new TextEdit();
                edit.setKey(ctrlKey);
                edit.setModel(getModel());
                edit.setView(this.getView());
                edit.setDraggable(true);
                edit.setDroppable(true);
                e.setControl(edit);
            } else {
                TextEdit edit = new TextEdit();
                edit.setKey(ctrlKey);
                edit.setModel(getModel());
                edit.setView(this.getView());
                edit.setDraggable(true);
                edit.setDroppable(true);
                edit.addClickListener(this);
                e.setControl(edit);

                // The model id from the caller is cached for later use.
                getPageCache().put("KEY_MODEL_ID", String.valueOf(modelID));
            }
        }

    }

    @Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs e) {
        super.beforeSetItemValue(e);
        if (checkControlKey(e.getProperty().getName()) && e.getProperty().getName().endsWith("s")) {
            this.getPageCache().put(e.getProperty().getName(), e.getValue() == null ? null : e.getValue().toString());
        }
    }

    /**
     * The parent's edit flag wins when present, with 1 meaning edit; otherwise the template counts
     * as edited when it already has page, fixed, row or column dimensions.
     */
    private boolean isEditState() {
        ITemplateModel templateModel = getTemplateModel();
        boolean is = templateModel.getPagemembentry().size() > 0 || templateModel.getViewpointmembentry().size() > 0
                || templateModel.getAreaRangeEntry().getRowdimensions().size() > 0
                || templateModel.getAreaRangeEntry().getColdimensions().size() > 0;
        IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
        if (pageCache.get(ISEDIT) == null) {
            if (!is)
                return false;
            return true;
        }
        return pageCache.get(ISEDIT).equals("1");
    }

    /**
     * Dynamic controls open a member selector; the property labels and the filter label open their
     * own forms.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key == null) {
            return;
        }
        if (checkControlKey(key)) {
            String number = "";
            long dimId = 0;
            List<Map<String, String>> list = getPointEntry();
            // The point with the clicked sign gives the dimension number and id; if none matches,
            // the number stays empty and the id 0.
            for (Map<String, String> map : list) {
                if (key.equals(map.get("sign"))) {
                    number = map.get("number");
                    dimId = Long.parseLong(map.get("id"));
                    break;
                }
            }
            Long modelId = getModelId();
            Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
            // The view id comes from the cache, then from the template's views by dimension
            // number, then from the dataset.
            long viewId = getDimViewId(key, number, dataSetId == null ? 0L : dataSetId, dimId);

            // 设置其他过滤条件
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("model", "=", modelId));
            // Account members are limited to the template's dataset or to dataset 0.
            if (SysDimensionEnum.Account.getNumber().equals(number)) {
                qFilters.add(new QFilter("dataset", "=", dataSetId).or(new QFilter("dataset", "=", 0L)));
            }

            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            // When the variable check passes, fixed-dimension keys open the variable-aware single
            // selector with ids preselected from the cached member list; unreadable cache content
            // is ignored and leaves no preselection.
            if (TemplateVarCommonUtil.checkIsVar("isNeedVar", "") && key.endsWith("s")) {
                Set<Long> selectIds = Sets.newLinkedHashSet();
                String _oldValueStr = this.getPageCache().get(key);
                if (StringUtils.isNotEmpty(_oldValueStr)) {
                    try {
                        List<Map<String, String>> _list = SerializationUtils.fromJsonString(_oldValueStr, List.class);
                        if (_list != null && !_list.isEmpty()) {
                            for (Map<String, String> _entry : _list) {
                                selectIds.add(IDUtils.toLong(_entry.get("id")));
                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
                BgTemplatePartitionSettingVarPlugin.getInstance().openSingleViewpointF7(modelId, number, selectIds, this, closeCallBack, viewId);
                return;
            }
            // Standard range selector: views enabled, variables allowed, decomposed query and
            // budget-period root not selectable; its close callback id is the control key.
            RangeF7Param param = new RangeF7Param();
            param.setBizModelId(getTemplateModel().getTemplateBaseInfo().getBizModel());
            param.setDatasetId(dataSetId);
            param.setCloseCallBack(closeCallBack);
            param.setqFilters(qFilters);
            param.setSign(key);
            param.setEnableView(true);
            param.setIsNeedVar("isNeedVar");
            param.setQueryDecompose(true);
            param.setCanSelectBudgetPeriodRoot(false);
            CustomF7utils.openCustomF7Range(modelId, number, viewId, getView(), param);

        } else {
            if ("rowpropertylab".equals(key)) {
                setDimProperty(true);
            } else if ("colpropertylab".equals(key)) {
                setDimProperty(false);
            } else if ("setfilterdim".equals(key)) {
                openSetFilterDimPage();
            }
        }
    }

    /**
     * Needs at least one Dimension point in rows or columns; those points and any cached filter
     * dimensions are passed to the filter form, whose result TemplateHelper handles.
     */
    private void openSetFilterDimPage() {
        List<Map<String, String>> all = getPointEntry();
        if (CollectionUtils.isEmpty(all)) {
            String errStr = ResManager.loadKDString("未设置维度", "BgTemplatePartitionSettingPlugin_31", "epm-eb-formplugin", new Object[0]);
            this.getView().showErrorNotification(errStr);
            return;
        }
        List<Map<String, String>> rangeDims = all.stream().filter(
                map -> "Dimension".equals(map.get("type")) && ("panel3".equalsIgnoreCase(map.get("panel")) || "panel4".equalsIgnoreCase(map.get("panel")))).collect(Collectors.toList());
        if (rangeDims.size() == 0) {
            String errStr = ResManager.loadKDString("行维和列维的维度为空。", "BgTemplatePartitionSettingPlugin_30", "epm-eb-formplugin", new Object[0]);
            this.getView().showErrorNotification(errStr);
            return;
        }
        String dimMaps = SerializationUtils.toJsonString(rangeDims);
        List<String> filterDims = TemplateHelper.getFilterDimsByCache(getPageCache());
        String filterDimsCache = "";
        if (filterDims.size() > 0) {
            filterDimsCache = SerializationUtils.toJsonString(filterDims);
        }
        FormShowParameter showParam = TemplateHelper.getSetFilterDimFormShowParameter(dimMaps, filterDimsCache);
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_setfilterdim");
        showParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParam);

    }

    /**
     * Opens a member selector for a partition cell. The callback id is the column key plus
     * separator plus row id, so the chosen members land in that cell's cache entry.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String key = cellClickEvent.getFieldKey();
        String cachedValue = (String) this.getPageCache().get(key);
        // Selfdefine column keys also start with rowdim or rankdim, so they enter this branch;
        // their dimension is found through the cached mapping of the column key.
        if (key.startsWith(PREFIX_ROWDIM) || key.startsWith(PREFIX_RANKDIM)) {
            String number = "";
            long dimId = 0;
            List<Map<String, String>> list = getPointEntry();
            for (Map<String, String> map : list) {
                if (key.equals(PREFIX_ROWDIM + map.get("number").toLowerCase()) || key.equals(PREFIX_RANKDIM + map.get("number").toLowerCase())) {
                    number = map.get("number");
                    dimId = Long.parseLong(map.get("id"));
                    break;
                } else if ((key.startsWith(ROWDIM_SELFDEFINE) || key.startsWith(RANKDIM_SELFDEFINE)) && cachedValue != null
                        && (cachedValue.equals(ROWDIM_SELFDEFINE + map.get("number")) || cachedValue.equals(RANKDIM_SELFDEFINE + map.get("number")))) {
                    number = map.get("number");
                    dimId = Long.parseLong(map.get("id"));
                    break;
                }
            }
            // Column keys beginning with row belong to the row grid, all others to the column
            // grid.
            Long entryRowId = this.getModel()
                    .getEntryRowEntity((key.startsWith("row") ? ENTRYENTITY4ROW : ENTRYENTITY4RANK), cellClickEvent.getRow()).getLong("id");
            int row = cellClickEvent.getRow();
            Long modelId = getModelId();
            Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();

            // 设置其他过滤条件
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("model", "=", modelId));
            if (SysDimensionEnum.Account.getNumber().equals(number)) { // 只有科目才按数据集过滤
                Long dataSet = getTemplateModel().getTemplateBaseInfo().getDatasetID();
                if (dataSet != null && dataSet != 0) {
                    qFilters.add(new QFilter("dataset", "=", dataSet).or(new QFilter("dataset", "=", 0L)));
                }
            }
            String unionKey = key + MY_SEPARATOR + entryRowId;
            CloseCallBack closeCallBack = new CloseCallBack(this, unionKey);
            String entryKey = ((EntryGrid) cellClickEvent.getSource()).getEntryKey();
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(entryKey, row);
            boolean isCombine = (Boolean) entryRowEntity.get(entryKey + "iscombine");
            // Per-row view keys have the form number_r<row> or number_c<row>, e.g. Account in row
            // 2 gives Account_r2; getDimViewId tries the cell cache first and then this key.
            String partitionSign = "_" + (key.startsWith(PREFIX_ROWDIM) ? "r" : "c");
            long viewId = getDimViewId(unionKey, number + partitionSign + row, dataSetId == null ? 0L : dataSetId, dimId);
            // 组合分区不打开成员选择
            if (!isCombine) {

                RangeF7Param param = new RangeF7Param();
                param.setBizModelId(getTemplateModel().getTemplateBaseInfo().getBizModel());
                param.setDatasetId(dataSetId);
                param.setCloseCallBack(closeCallBack);
                param.setqFilters(qFilters);
                param.setSign(unionKey);
                param.setEnableView(true);
                param.setIsNeedVar("isNeedVar");
                param.setQueryDecompose(true);
                param.setCanSelectBudgetPeriodRoot(false);
                CustomF7utils.openCustomF7Range(modelId, number, viewId, getView(), param);
            }

        } else if (key.endsWith("metric")) {
            String entrykey = key.startsWith("row") ? ENTRYENTITY4ROW : ENTRYENTITY4RANK;
            Long entryRowId = this.getModel().getEntryRowEntity(entrykey, cellClickEvent.getRow()).getLong("id");
            CloseCallBack closeCallBack = new CloseCallBack(this, key + MY_SEPARATOR + entryRowId);
            Long modelId = getModelId();

            String unionKey = key + MY_SEPARATOR + entryRowId;
            RangeF7Param param = new RangeF7Param();
            param.setBizModelId(getTemplateModel().getTemplateBaseInfo().getBizModel());
            param.setEnableView(false);
            param.setCloseCallBack(closeCallBack);
            param.setSign(unionKey);
            param.setIsNeedVar("isNeedVar");
            CustomF7utils.openCustomF7Range(modelId, SysDimensionEnum.Metric.getNumber(), 0L, getView(), param);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        this.cellClick(cellClickEvent);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Results of member selectors for dynamic controls and partition cells; a null result
        // changes nothing.
        if (checkControlKey(actionId) || (actionId != null && (actionId.startsWith("rowdim") || actionId.startsWith("rankdim")))) {
            if (null == closedCallBackEvent.getReturnData()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>();
            String dimnumber = null;
            String viewStr = null;
            // Two result shapes are handled: collections carry their own scope, while list
            // selections are given scope 10.
            if (closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                if (null != rows) {
                    for (int i = 0; i < rows.size(); i++) {
                        Map<String, String> map = new HashMap<>(16);
                        map.put("id", ((DynamicObject) rows.get(i)).getString("memberid"));
                        map.put("scope", ((DynamicObject) rows.get(i)).getString("scope"));
                        map.put("number", ((DynamicObject) rows.get(i)).getString("number"));
                        map.put("name", ((DynamicObject) rows.get(i)).getString("name"));
                        map.put("pid", ((DynamicObject) rows.get(i)).getString("pid"));
                        // 小组私有维度需要在界面显示shownumber
                        if (null != ((DynamicObject) rows.get(i)).getString("shownumber")) {
                            map.put("shownumber", ((DynamicObject) rows.get(i)).getString("shownumber"));
                        }
                        // The dimension number and view id come from the last returned row.
                        dimnumber = ((DynamicObject) rows.get(i)).getString("dimNum");
                        viewStr = ((DynamicObject) rows.get(i)).getString("viewid");
                        buildMultiSelectF7ReturnValue(sb, ((DynamicObject) rows.get(i)).getString("name"), ((DynamicObject) rows.get(i)).getInt("scope"));
                        list.add(map);
                    }
                }
            } else if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (null != rows) {
                    for (int i = 0; i < rows.size(); i++) {
                        Map<String, String> map = new HashMap<>(16);
                        map.put("id", rows.get(i).getDataMap().get("memberid") + "");
                        map.put("scope", "10");
                        map.put("number", rows.get(i).getDataMap().get("number") + "");
                        map.put("name", rows.get(i).getDataMap().get("name") + "");
                        map.put("pid", rows.get(i).getDataMap().get("pid") + "");
                        // 小组私有维度需要在界面显示shownumber
                        if (null != rows.get(i).getDataMap().get("shownumber")) {
                            map.put("shownumber", rows.get(i).getDataMap().get("shownumber") + "");
                        }
                        if (rows.get(i).getDataMap().get("viewid") != null) {
                            viewStr = rows.get(i).getDataMap().get("viewid") + "";
                        }
                        dimnumber = rows.get(i).getDataMap().get("dimNumber") + "";
                        buildMultiSelectF7ReturnValue(sb, rows.get(i).getDataMap().get("name") + "", 10);
                        list.add(map);
                    }
                }
            }
            // A chosen view is stored in the template: under the dimension number for panel
            // controls, or under number plus _r or _c plus the grid's current row index for
            // partition cells.
            if (StringUtils.isNotEmpty(dimnumber) && !IDUtils.isEmptyObj(viewStr)) {
                if (!actionId.startsWith(PREFIX_ROWDIM) && !actionId.startsWith(PREFIX_RANKDIM)) {
                    getTemplateModel().getDimemsionViews().put(dimnumber, IDUtils.toLong(viewStr));
                } else {
                    boolean row = actionId.startsWith("row");
                    int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex((row ? ENTRYENTITY4ROW : ENTRYENTITY4RANK));
                    String part = (row ? "_r" : "_c");
                    getTemplateModel().getDimemsionViews().put(dimnumber + part + entryCurrentRowIndex, IDUtils.toLong(viewStr));

                }
            }

            // Panel controls cache the member list under their own key; partition cells cache it
            // under the full callback id and show the names in the current row of the column named
            // before the separator.
            if (checkControlKey(actionId)) {
                this.getModel().setValue(actionId, getMultiSelectF7ReturnValue(sb));
                this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
                this.getView().updateView(actionId);
            } else {
                String[] k = actionId.split(MY_SEPARATOR);
                this.getModel().setValue(k[0], getMultiSelectF7ReturnValue(sb),
                        this.getModel().getEntryCurrentRowIndex((actionId.startsWith("row") ? ENTRYENTITY4ROW : ENTRYENTITY4RANK)));
                this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
            }
            // 维度视图绑定直接修改模板
            cacheTemplateModel();
        } else if (actionId != null && (actionId.startsWith("rowmetric") || actionId.startsWith("rankmetric"))) {
            DynamicObjectCollection returnCollection = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            List<Map<String, String>> list = new ArrayList<>();

            List<String> metrics = new ArrayList<>(16);
            if (returnCollection != null) {
                String[] k = actionId.split(MY_SEPARATOR);

                StringBuilder sb = new StringBuilder();
                returnCollection.forEach(c -> {
                    sb.append((Object) c.get("name")).append(",");
                    Map<String, String> map = new HashMap<>();
                    map.put("id", c.get("memberid") + "");
                    map.put("number", c.get("number") + "");
                    map.put("name", c.get("name") + "");
                    map.put("scope", c.get("scope") + "");
                    if (null != c.get("shownumber")) {
                        map.put("shownumber", c.get("shownumber") + "");
                    }
                    map.put("use", c.get("use") + "");
                    list.add(map);
                    metrics.add(c.get("memberid") + "");
                });

                this.getModel().setValue(k[0], getMultiSelectF7ReturnValue(sb),
                        this.getModel().getEntryCurrentRowIndex((actionId.startsWith("row") ? ENTRYENTITY4ROW : ENTRYENTITY4RANK)));
                this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
                this.getPageCache().put(actionId + "metrics", SerializationUtils.toJsonString(metrics));
            }
        } else if (actionId != null && actionId.equals(CALLBACK_PROPERTYSETTING)) {
            // Result of the dimension property form.
            this.propertySettingCallBack(closedCallBackEvent);
        } else if (actionId != null && actionId.equals("callback_setfilterdim")) {
            // Result of the filter dimension form, stored by TemplateHelper.
            TemplateHelper.setFilterDimCallBack(closedCallBackEvent, getPageCache());
        }
    }

    /**
     * 属性设置界面返回方法
     * 
     * @param closedCallBackEvent
     */
    private void propertySettingCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (null == closedCallBackEvent.getReturnData()) {
            return;
        }
        if (closedCallBackEvent.getReturnData() instanceof Map) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            List<Map<String, String>> returnF7items = (List<Map<String, String>>) returnData.get("f7items");
            List<Map<String, String>> dims = (List<Map<String, String>>) returnData.get("dims");

            if (CollectionUtils.isEmpty(dims)) {
                return;
            }
            List<Map<String, String>> allF7items = new ArrayList<>(16);
            allF7items = this.getF7itemsByDim(dims, false);
            allF7items.addAll(returnF7items);

            // All returned dimensions share one panel; the first one decides whether rows or
            // columns are rebuilt.
            String panel = dims.get(0).get("panel");
            List<Map<String, String>> all = getPointEntry();
            removeProperty2All(allF7items, panel, all);
            if (allF7items != null && allF7items.size() > 0) {
                String f7dimPropertyJson = SerializationUtils.toJsonString(allF7items);
                this.getPageCache().put("CacheDimPropertySelected", f7dimPropertyJson);
                for (Map<String, String> f7item : allF7items) {
                    // Each chosen property is added after its dimension or renamed if already
                    // present.
                    addSelProperty2All(panel, all, f7item);
                }
            } else {
                this.getPageCache().remove("CacheDimPropertySelected");
            }

            this.getPageCache().put("allPoint", SerializationUtils.toJsonString(all));
            if (ROWPANEL.equals(panel)) {
                initPageViewPanel("row");
                bindCtrlMapping("row");
            } else if (RANKPANEL.equals(panel)) {
                initPageViewPanel("rank");
                bindCtrlMapping("rank");
            }
            setTextValue();
            setDraggable();
        }
    }

    /**
     * 将已选的属性从维度成员列表去除
     * 
     * @param allF7items
     * @param panel
     * @param all
     */
    private void removeProperty2All(List<Map<String, String>> allF7items, String panel, List<Map<String, String>> all) {
        // Compares the previously selected properties of this area's dimensions with the new full
        // list and removes the points of those no longer chosen.
        if (allF7items == null || all == null) {
            return;
        }
        boolean isRowRange = false;
        if (ROWPANEL.equals(panel)) {
            isRowRange = true;
        }
        List<Map<String, String>> rangeDims = getRangeDim(isRowRange);
        List<Map<String, String>> selF7Items = getF7itemsByDim(rangeDims, true);
        Set<String> removePropertyNumbers = new HashSet<>(16);
        Set<String> allF7itemNumbers = allF7items.stream().map(e -> e.get("number")).collect(Collectors.toSet());
        for (Map<String, String> selF7Item : selF7Items) {
            if (!allF7itemNumbers.contains(selF7Item.get("number"))) {
                removePropertyNumbers.add(selF7Item.get("number"));
            }
        }
        all.removeIf(e -> "Property".equals(e.get("type")) && removePropertyNumbers.contains(e.get("number")));

    }

    /**
     * 将选中的属性添加到allPoint中，设计时的字段不能放属性的，否则查询报错
     * 
     * @param panel
     * @param all
     * @param f7item
     */
    private void addSelProperty2All(String panel, List<Map<String, String>> all, Map<String, String> f7item) {
        if (all == null || f7item == null) {
            return;
        }
        String number = f7item.get("number");
        String dimNum = f7item.get("dimnum");
        String dseq = f7item.get("dseq");
        // True when no property point with the same number and seq exists yet; otherwise the
        // existing point's name is refreshed and nothing is added.
        boolean hasAdd = all.stream().noneMatch(e -> "Property".equals(e.get("type")) && e.get("number").equals(number) && e.get("seq").equals(dseq));
        if (!hasAdd) {
            for (int i = 0; i < all.size(); i++) {
                Map<String, String> map = all.get(i);
                if ("Property".equals(map.get("type")) && number.equals(map.get("number"))) {
                    map.put("name", f7item.get("name"));
                    break;
                }
            }

            return;
        }
        Map<String, String> propertyMap = new HashMap<>(16);
        int addIndex = -1;
        // The insert index is just after the last point of the dimension or of a property already
        // linked to it, e.g. Account, an Account property, Entity gives index 2; no point is added
        // when the dimension is absent.
        for (int i = 0; i < all.size(); i++) {
            Map<String, String> map = all.get(i);
            if ("Dimension".equals(map.get("type")) && dimNum.equals(map.get("number"))
                    || "Property".equals(map.get("type")) && dimNum.equals(map.get("refDim"))) {
                addIndex = i + 1;
            }
        }
        if (addIndex > -1) {
            propertyMap.put("id", f7item.get("id") + "");
            propertyMap.put("name", f7item.get("name"));
            propertyMap.put("number", number);
            propertyMap.put("seq", f7item.get("dseq"));
            propertyMap.put("sign", DimPropertyHelper.getPropertySign(number, f7item.get("dseq"), "t"));
            propertyMap.put("panel", panel);
            propertyMap.put("type", "Property");
            propertyMap.put("refDim", dimNum);
            all.add(addIndex, propertyMap);
        }

    }

    /**
     * Appends one display item plus a comma: just the name for range ONLY, otherwise the name, a
     * localized connector and the range name.
     */
    private void buildMultiSelectF7ReturnValue(StringBuilder sb, final String name, final int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "BgTemplatePartitionSettingPlugin_9", "epm-eb-formplugin", new Object[0]))
                    .append(RangeEnum.getRangeByVal(val).getName())
                    .append(',');
        }
    }

    /**
     * Drops the trailing comma, e.g. A,B, gives A,B; returns an empty string when the builder has
     * no comma after its first character.
     */
    private String getMultiSelectF7ReturnValue(StringBuilder sb) {
        return sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String objectId = eventArgs.getOperateKey();
        switch (objectId) {
            case "confirm":
                if (eventArgs.getOperationResult().isSuccess()) {
                    if ("tabpageap".equals(getPageCache().get(CURRENT_TABKEY))) {
                        Tab tab = this.getControl(TABAP);
                        tab.activeTab("tabpageap1");
                    } else {
                        handlePageDataAndClose();
                    }
                } else {// 失败
                    List<IOperateInfo> errorInfos = eventArgs.getOperationResult().getAllErrorOrValidateInfo();
                    this.getView().showErrorNotification(errorInfos.get(0).getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the model and the clearFormulas JSON, null when none, to the parent only when
     * fill-back passed; otherwise the dialog stays open with the notification shown.
     */
    private void handlePageDataAndClose() {
        // 处理页面数据
        if (fillBack2TemplateModel()) {
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("templateModel", getTemplateModel());
            returnData.put("clearFormulas", getPageCache().get("clearFormulas"));

            this.getView().returnDataToParent(returnData);

            this.getView().close();
        }
    }

    /**
     * Lazily builds the model from the cached JSON, then from the caller's TemplateModel
     * parameter, else as an empty model, and attaches base info from the cache or parameter bytes;
     * later calls return the same instance.
     */
    protected ITemplateModel getTemplateModel() {
        if (templateModel != null)
            return templateModel;

        String template = (String) this.getPageCache().get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template))
            template = (String) this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            templateModel = TemplateFactory.buildTemplateModel();
        } else {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
        }

        String templateinfo = (String) this.getPageCache().get(BGTEMPLATE_INFO);
        if (StringUtils.isEmpty(templateinfo))
            templateinfo = (String) this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        if (StringUtils.isNotEmpty(templateinfo))
            templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
        return templateModel;
    }

    /**
     * Persists in-place changes such as dimension views so later requests rebuild the same model.
     */
    public void cacheTemplateModel() {
        if (templateModel != null) {
            this.getPageCache().put(TEMPLATE_MODEL, TemplateModelJSONUtil.toJSONString(templateModel));
        }

    }

    /**
     * 校验固定维度并收集到固定维度列表
     * 
     * @param map
     * @param view
     * @param visibleDims
     * @param pageViewDims
     * @return
     */
    private boolean fillBack2TemplateModelCheckViewPanelNew(Map<String, String> map, List<Map<String, String>> view, Set<String> visibleDims, Set<String> pageViewDims) {
        // Lets the variable helper validate a fixed-dimension point and collect it into the fixed
        // list.
        return BgTemplatePartitionSettingVarPlugin.getInstance().fillBack2TemplateModelCheckViewPanelVar(map, view, visibleDims, this);
    }

    /**
     * 将固定维度写入模板
     * 
     * @param entry
     * @return
     */
    private boolean fillBack2TemplateModelPutViewPanelNew(Map<String, String> entry) {
        // Lets the variable helper write one fixed dimension into the template; false means a
        // check failed.
        return BgTemplatePartitionSettingVarPlugin.getInstance().fillBack2TemplateModelPutViewPanelVar(entry, this);
    }

    /**
     * 将整个page的数据填写到templateModel 这里做判空以下，这里返回true以后就能够保存了
     */
    private boolean fillBack2TemplateModel() {
        // Writes the page into the template. Old fixed, page, row and column entries and headers
        // are cleared first, points are grouped by panel, and each check shows a notification and
        // returns false at the first failure.
        ITemplateModel templateModel = getTemplateModel();
        List<Map<String, String>> pool = new ArrayList<>(16);
        List<Map<String, String>> view = new ArrayList<>(16);
        List<Map<String, String>> page = new ArrayList<>(16);
        List<Map<String, String>> row = new ArrayList<>(16);
        List<Map<String, String>> rank = new ArrayList<>(16);

        Set<String> visibleDims = new HashSet<>(16);
        Set<String> pageViewDims = new HashSet<>(16);
        Set<String> rowDims = new HashSet<>(16);
        Set<String> colDims = new HashSet<>(16);

        // 清除原有数据
        templateModel.getViewpointmembentry().clear();
        templateModel.getPagemembentry().clear();
        templateModel.getAreaRangeEntry().getRowdimensions().clear();
        templateModel.getAreaRangeEntry().getColdimensions().clear();
        templateModel.getAreaRangeEntry().getRowHeaders().clear();
        templateModel.getAreaRangeEntry().getColHeaders().clear();

        List<Map<String, String>> list = getPointEntry();
        for (Map<String, String> map : list) {
            String dimNumber = map.get("number");
            if (HIDEDIMPANEL.equals(map.get("panel"))) {// 固定维度
                if (!fillBack2TemplateModelCheckViewPanelNew(map, view, visibleDims, pageViewDims)) {
                    return false;
                }
            } else if (PAGEPANEL.equals(map.get("panel"))) {
                // Page dimensions other than Entity need a non-empty cached member list under
                // their sign.
                if (!"Entity".equals(dimNumber) && (getPageCache().get(map.get("sign")) == null
                        || ((List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(map.get("sign")), List.class)).size() == 0)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择页面维成员。", "BgTemplatePartitionSettingPlugin_11", "epm-eb-formplugin", new Object[0]));
                    return false;
                }
                page.add(map);
                visibleDims.add(dimNumber);
                pageViewDims.add(dimNumber);
            } else if (RANKPANEL.equals(map.get("panel"))) {
                rank.add(map);
                visibleDims.add(dimNumber);
                colDims.add(dimNumber);
            } else if (ROWPANEL.equals(map.get("panel"))) {
                row.add(map);
                visibleDims.add(dimNumber);
                rowDims.add(dimNumber);
            } else if (POOLPANEL.equals(map.get("panel"))) {
                pool.add(map);
            }
        }

        /* 表单上一些控件的校验 */
        if (row.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置行维度。", "BgTemplatePartitionSettingPlugin_12", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        if (rank.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置列维度。", "BgTemplatePartitionSettingPlugin_13", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        if (pool.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("维度中有未分配维度。", "BgTemplatePartitionSettingPlugin_14", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        // 固定维度面板
        for (Map<String, String> entry : view) {
            if (!fillBack2TemplateModelPutViewPanelNew(entry)) {
                return false;// 提示证明没通过
            }
        }

        // 校验隐藏维的关系
        if (BgTemplateDimRelationPlugin.getInstance().invalidHideDimRelation(this)) {
            return false;
        }

        // 页面区域
        for (Map<String, String> entry : page) {
            String entrySign = entry.get("sign");
            String entryEntity = entry.get("entity");
            String dimNumber = entry.get("number");
            IPageDimensionEntry dimensionEntry = new DefaultPageDimensionEntry();
            // Entity page entries are saved without members.
            templateModel.addPagemembentry(dimensionEntry);
            dimensionEntry.setDimension(new DefaultDimension(Long.parseLong(entry.get("id") + ""), entry.get("name"), dimNumber,
                    Integer.parseInt(entry.get("seq")), entryEntity));
            // 如果是组织维度就直接不报错界面要求使用默认值
            if ("Entity".equals(dimNumber)) {
                continue;
            }
            if (getPageCache().get(entrySign) == null) {
                getView().showErrorNotification(ResManager.loadKDString("请选择页面维成员。", "BgTemplatePartitionSettingPlugin_11", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(entrySign), List.class);
            membColl.forEach(m -> dimensionEntry.addOneMember(new DefaultDimMember((Long.parseLong(m.get("id") + "")), m.get("name"),
                    m.get("number"), Integer.parseInt(m.get("scope")))));
            // A view chosen for a page dimension is saved under the dimension number.
            String viewId = this.getPageCache().get(entrySign + "viewId");
            if (viewId != null) {
                templateModel.getDimemsionViews().put(dimNumber, IDUtils.toLong(viewId));
            }
        }
        IAreaRangeEntry dimensionEntry = templateModel.getAreaRangeEntry();
        dimensionEntry.setMetricInRow(("1").equals((getModel().getValue("radiogroupfield") + "")));
        templateModel.setIsHideMetric((Boolean) this.getModel().getValue("checkboxfield")); // 隐藏度量

        // 维度属性
        Map<Long, List<PropertyObj>> allDimPropertys = TemplateModelHelper.getDimensionPropertys(templateModel.getModelId(), row, rank);
        Map<Long, List<PropertyObj>> dimPropertys = getDimPropertys(allDimPropertys);

        // 行区域
        for (Map<String, String> entry : row) {
            if ("Dimension".equals(entry.get("type"))) {
                DefaultDimension dimEntity = new DefaultDimension(Long.parseLong(entry.get("id") + ""), entry.get("name"), entry.get("number"),
                        Integer.parseInt(entry.get("seq")), entry.get("entity"));
                TemplateModelHelper.setDimProperty(dimEntity, dimPropertys);
                dimensionEntry.addRowdimension(dimEntity);
            }
            HeaderInfo headerInfo = new HeaderInfo(IDUtils.toLong(entry.get("id")), entry.get("number"), entry.get("name"), entry.get("type"),
                    entry.get("refDim"), entry.get("sign"));
            dimensionEntry.getRowHeaders().add(headerInfo);
        }

        // 列区域
        for (Map<String, String> entry : rank) {
            if ("Dimension".equals(entry.get("type"))) {
                DefaultDimension dimEntity = new DefaultDimension(Long.parseLong(entry.get("id") + ""), entry.get("name"), entry.get("number"),
                        Integer.parseInt(entry.get("seq")), entry.get("entity"));
                TemplateModelHelper.setDimProperty(dimEntity, dimPropertys);
                dimensionEntry.addColdimension(dimEntity);
            }
            HeaderInfo headerInfo = new HeaderInfo(IDUtils.toLong(entry.get("id")), entry.get("number"), entry.get("name"), entry.get("type"),
                    entry.get("refDim"), entry.get("sign"));
            dimensionEntry.getColHeaders().add(headerInfo);

        }

        IPartitionSetting partitionSetting = new DefaultPartitionSetting();
        templateModel.setPartitionSetting(partitionSetting);

        // Values are read as strings, so a null value becomes the text null.
        String fg = this.getModel().getValue("firstgrid") + "";
        String tf = this.getModel().getValue("timeoffset") + "";
        String tfc = this.getModel().getValue("offsetcombo") + "";
        if (!validateStartPos(fg)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("请输入有效的起始单元格。", "BgTemplatePartitionSettingPlugin_16", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        // 当更改起始单元格时，表样公式中的range在动态区域的就需要移除
        Map<String, Map<String, String>> formulaMap = templateModel.getFormulaMap();
        if (null != formulaMap && !formulaMap.isEmpty()) {
            Set<String> invalidFormulas = new HashSet<>(16);
            for (Map.Entry<String, Map<String, String>> entry : formulaMap.entrySet()) {
                // Formulas whose range lies in the dynamic area for the new start cell are removed
                // from the template.
                if (TemplateFormulaUtil.getInstance().isInDynamicAreaRange(entry.getKey(), fg)) {
                    invalidFormulas.add(entry.getKey());
                }
            }
            for (String invalidFormula : invalidFormulas) {
                formulaMap.remove(invalidFormula);
            }
        }

        PartitionInfo partitionInfo = new PartitionInfo(fg, null);
        partitionInfo.setTimeOffset(new TimeOffset(Integer.parseInt(tf), Integer.parseInt(tfc)));
        partitionSetting.setPartitionInfo(partitionInfo);

        // The header area setting is replaced by an empty one.
        IHeaderAreaSetting headerAreaSetting = new DefaultHeaderAreaSetting();
        HeaderAreaInfo headerAreaInfo = new HeaderAreaInfo();
        Map<String, Object> headerTable = new HashMap<>(16);
        headerAreaSetting.setHeaderTable(headerTable);
        headerAreaSetting.setHeaderAreaInfo(headerAreaInfo);
        templateModel.setHeadAreaSetting(headerAreaSetting);

        // 行列分区中的枚举维度控件可借由KEY(PREFIX_ROWDIM/PREFIX_RANKDIM + XXX) 的方式映射
        // 如果当前页签未被切换过，则pageCache异常，故主动切换页签一次，以填充pageCache
        if (getPageCache().get(VISIBLE_ROW_FIELDKEYS) == null || getPageCache().get(VISIBLE_RANK_FIELDKEYS) == null) {
            tabSelected(null);
        }
        // 行分区
        if (!handleEntryRows(templateModel, ENTRYENTITY4ROW, row, dimPropertys)) {
            return false;
        }
        // 列分区
        if (!handleEntryRows(templateModel, ENTRYENTITY4RANK, rank, dimPropertys)) {
            return false;
        }

        // 校验科目维度的变量设置
        String checkAccountVar = TemplateVarUtil.checkAccountVar(templateModel, pageViewDims, colDims, rowDims, false);
        if (StringUtils.isNotEmpty(checkAccountVar)) {
            this.getView().showErrorNotification(checkAccountVar);
            return false;
        }

        // Hidden dimensions are rebuilt from scratch: every model dimension not in visibleDims and
        // not Metric gets the member number from getDefaultDimMember, which may be null.
        templateModel.getHidedimentry().clear();
        // 只处理排除掉以上选定的维度。向 hidedim 列表增加非当前分区的维度
        for (int i = 0; i < this.allDims.size(); i++) {
            IDimension d = this.allDims.get(i);

            if (!visibleDims.contains(d.getNumber()) && !SysDimensionEnum.Metric.getNumber().equals(d.getNumber())) {
                IViewPointDimensionEntry dimEntry = new DefaultViewPointDimensionEntry();
                dimEntry.setDimension(new DefaultDimension(d.getId(), d.getName(), d.getNumber(), d.getDSeq()));
                dimEntry.setMember(new DefaultDimMember(null, null, getDefaultDimMember(d, d.getNumber()), 0));
                templateModel.addHidedimentry(dimEntry);
            }
        }
        // The parent receives the model JSON, the edit flag and the property selection.
        IPageCache parentPageCache = getView().getParentView().getService(IPageCache.class);
        parentPageCache.put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        parentPageCache.put(ISEDIT, "1");

        // 存入F7中维度属性的缓存
        String f7dimPropertyJson = this.getPageCache().get("CacheDimPropertySelected");
        parentPageCache.put("CacheDimPropertySelected", f7dimPropertyJson);

        // 过滤维度的值保存到模板
        TemplateHelper.fillBack2TemplateModelFilterDims(templateModel, getPageCache());

        return true;

    }

    /**
     * Fixed default member numbers for some system dimensions; every other dimension number gives
     * null.
     */
    private String getDefaultDimMember(String dimNumber) {
        String defaltDimMember = null;
        // 以下为公共维度的默认值
        if (dimNumber.equals(SysDimensionEnum.Scenario.getNumber())) {
            defaltDimMember = "NoScenario";
        } else if (dimNumber.equals(SysDimensionEnum.Process.getNumber())) {
            defaltDimMember = "IRpt";
        } else if (dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
            defaltDimMember = "EntityInput";
        } else if (dimNumber.equals(SysDimensionEnum.DataType.getNumber())) {
            defaltDimMember = "Budget";
        } else if (dimNumber.equals(SysDimensionEnum.Currency.getNumber())) {
            defaltDimMember = "CNone";
        } else if (dimNumber.equals(SysDimensionEnum.InternalCompany.getNumber())) {
            defaltDimMember = "ICNone";
        } else if (dimNumber.equals(SysDimensionEnum.ChangeType.getNumber())) {
            defaltDimMember = "CurrentPeriod";
        }

        return defaltDimMember;
    }

    /**
     * 非自定义维度取公共维度的默认成员，自定义维度取短编码+None
     * 
     * @param dimension
     * @param dimNumber
     * @return
     */
    private String getDefaultDimMember(IDimension dimension, String dimNumber) {
        // Null input gives null; user-defined dimensions use the short number plus None, e.g.
        // short number AB gives ABNone.
        if (dimension == null || dimNumber == null) {
            return null;
        }
        if (!("epm_userdefinedmembertree".equals(dimension.getMemberModel()))) {
            return getDefaultDimMember(dimNumber);
        } else {
            return dimension.getShortNumber() + "None";
        }
    }

    /**
     * Accepts letters followed by digits with at least one of each, e.g. B3 or AA10. 3B fails
     * because the first character is not a letter, AB because no digit follows, and A3B because B
     * is not a digit.
     */
    private boolean validateStartPos(String fg) {
        if (StringUtils.isEmpty(fg.trim()) || fg.length() < 2) {
            return false;
        }
        char[] chars = fg.toCharArray();
        int length = chars.length;
        int lastLetterIdx = -1;
        for (int i = 0; i < length; i++) {
            if (!((fg.charAt(i) >= 'A' && fg.charAt(i) <= 'Z') || (fg.charAt(i) >= 'a' && fg.charAt(i) <= 'z'))) {
                lastLetterIdx = i - 1;
                break;
            }
        }
        if (lastLetterIdx < 0 || lastLetterIdx == length - 1) {
            return false;
        }

        for (int i = lastLetterIdx + 1; i < length; i++) {
            if (!Character.isDigit(chars[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Case-insensitive lookup by number; an empty string when no point matches.
     */
    private String getDimValueByNum(List<Map<String, String>> dims, String dimNum, String keyName) {
        String value = "";
        for (Map<String, String> dimMap : dims) {
            if (dimMap.get("number").equalsIgnoreCase(dimNum)) {
                value = dimMap.get(keyName);
                break;
            }
        }
        return value;
    }

    /**
     * 处理行分区或列分区的数据
     * 
     * @param templateModel
     * @param entryEntityKey
     * @return
     */
    private boolean handleEntryRows(ITemplateModel templateModel, String entryEntityKey, List<Map<String, String>> dims, Map<Long, List<PropertyObj>> dimPropertys) {
        // Rebuilds the row or column partition list from the grid: each grid row becomes a
        // RowColPartition whose entries come from the visible columns. A column with empty display
        // text aborts; a column without a cached per-row list is skipped.
        if (templateModel == null || templateModel.getPartitionSetting() == null) {
            return false;
        }
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        EntryGrid eg = (EntryGrid) getControl(entryEntityKey);
        int entryCnt = eg.getModel().getEntryRowCount(entryEntityKey);

        Long entryRowId = null;
        String value = null;
        boolean isCombine = false;// 该分区是否组合
        boolean isRowEntry = entryEntityKey.equals(ENTRYENTITY4ROW);
        // When initData set the flag, this axis's view keys, those containing _r or _c, are
        // cleared before being rewritten from the cell caches below.
        if ("true".equals(this.getPageCache().get("isSaveDimensionViewIdTemplate"))) {
            // 获取维度视图
            Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
            if (isRowEntry && dimemsionViews.size() > 0) {
                removeDimensionViewsMember(dimemsionViews, "_r");
            } else {
                removeDimensionViewsMember(dimemsionViews, "_c");
            }
            templateModel.setDimemsionViews(dimemsionViews);
        }
        // At least one partition row is required in each grid.
        if (entryCnt == 0) {
            this.getView().showErrorNotification(isRowEntry ? ResManager.loadKDString("请添加行分区。", "BgTemplatePartitionSettingPlugin_17", "epm-eb-formplugin", new Object[0])
                    : ResManager.loadKDString("请添加列分区。", "BgTemplatePartitionSettingPlugin_18", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        // Without the cached visible column list nothing is written for this axis.
        if (getPageCache().get(isRowEntry ? VISIBLE_ROW_FIELDKEYS : VISIBLE_RANK_FIELDKEYS) != null) {
            List<RowColPartition> rowColPartition = new ArrayList<RowColPartition>(10);
            if (entryEntityKey.equals(ENTRYENTITY4ROW)) {
                partitionSetting.setRowPartition(rowColPartition);
            } else {
                partitionSetting.setColPartition(rowColPartition);
            }

            List<String> visibleFieldKeys = SerializationUtils
                    .fromJsonStringToList(this.getPageCache().get(isRowEntry ? VISIBLE_ROW_FIELDKEYS : VISIBLE_RANK_FIELDKEYS), String.class);
            for (int i = 0; i < entryCnt; i++) {

                // The row id is part of the cache key of every cell in this row.
                entryRowId = this.getModel().getEntryRowEntity(entryEntityKey, i).getLong("id");
                isCombine = this.getModel().getEntryRowEntity(entryEntityKey, i).getBoolean(entryEntityKey + "iscombine");

                RowColPartition p = new RowColPartition();
                p.setCombine(isCombine);
                rowColPartition.add(p);

                List<IRowColDimensionEntry> pe = new ArrayList<>();
                p.setRowColDimensionEntries(pe);
                int size = visibleFieldKeys.size();
                for (int j = 0; j < size; j++) {
                    String fieldKey = visibleFieldKeys.get(j);
                    String cachedValue = (String) this.getPageCache().get(fieldKey);
                    value = (String) this.getModel().getValue(fieldKey, i);
                    if (StringUtils.isEmpty(value)) {
                        this.getView().showErrorNotification(isRowEntry
                                ? ResManager.loadKDString("行分区中存在维度未设置成员。", "BgTemplatePartitionSettingPlugin_19", "epm-eb-formplugin", new Object[0])
                                : ResManager.loadKDString("列分区中存在维度未设置成员。", "BgTemplatePartitionSettingPlugin_20", "epm-eb-formplugin", new Object[0]));
                        return false;
                    }
                    if (getPageCache().get(fieldKey + MY_SEPARATOR + entryRowId) == null) {
                        continue;
                    }
                    if (fieldKey.startsWith(PREFIX_ROWDIM) || fieldKey.startsWith(PREFIX_RANKDIM)) {

                        DefaultRowColDimensionEntry rcde = new DefaultRowColDimensionEntry();
                        pe.add(rcde);

                        List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils
                                .fromJsonString(this.getPageCache().get(fieldKey + MY_SEPARATOR + entryRowId), List.class);
                        if (null == list || list.size() <= 0) {
                            continue;
                        }
                        // A rowdim or rankdim column maps to a point by lowercase number; a
                        // selfdefine column maps through the cached value of its key.
                        for (Map<String, String> entry : dims) {
                            DefaultDimension dimEntity = null;
                            if (fieldKey.equals(PREFIX_ROWDIM + entry.get("number").toLowerCase())
                                    || fieldKey.equals(PREFIX_RANKDIM + entry.get("number").toLowerCase())) {
                                dimEntity = new DefaultDimension(Long.parseLong(entry.get("id") + ""), entry.get("name"), entry.get("number"),
                                        Integer.parseInt(entry.get("seq")), entry.get("entity"));
                                TemplateModelHelper.setDimProperty(dimEntity, dimPropertys);
                                rcde.setDimension(dimEntity);

                                break;
                            } else if ((fieldKey.startsWith(ROWDIM_SELFDEFINE) || fieldKey.startsWith(RANKDIM_SELFDEFINE)) && cachedValue != null
                                    && (cachedValue.equals(ROWDIM_SELFDEFINE + entry.get("number")) || cachedValue.equals(RANKDIM_SELFDEFINE + entry.get("number")))) {
                                dimEntity = new DefaultDimension(Long.parseLong(entry.get("id") + ""), entry.get("name"), entry.get("number"),
                                        Integer.parseInt(entry.get("seq")), entry.get("entity"));
                                TemplateModelHelper.setDimProperty(dimEntity, dimPropertys);
                                rcde.setDimension(dimEntity);
                                break;
                            }
                        }
                        getDimValueByNum(dims, rcde.getDimension().getNumber(), "entity");
                        List<IDimensionMember> members = new ArrayList<>(16);
                        rcde.setMembers(members);
                        List<Long> memIds = list.stream().map(mem -> Long.parseLong(mem.get("id") + "")).collect(Collectors.toList());
                        List<String> memNums = list.stream().map(mem -> mem.get("number")).collect(Collectors.toList());
                        // Custom property values of the chosen members, keyed by member number.
                        Map<String, List<PropertyObj>> curMemPropertys = getPropertyMapByDimNum(memNums, rcde.getDimension().getNumber());
                        for (int k = 0, ks = list.size(); k < ks; k++) {
                            Map<String, String> map = list.get(k);
                            DefaultDimMember tempDimMember = new DefaultDimMember(Long.parseLong(map.get("id") + ""), map.get("name") + "", map.get("number") + "",
                                    Integer.parseInt(map.get("scope") + ""));
                            setMemPropertyByNum(tempDimMember, curMemPropertys, rcde.getDimension().getPropertyEntries());
                            if (null != map.get("use")) {
                                tempDimMember.setUse(map.get("use"));
                            }
                            // 枚举维度小组私有维度的成员赋值shownumber
                            tempDimMember.setShowNumber(map.get("shownumber"));
                            members.add(tempDimMember);

                        }
                        // 维度视图
                        Long viewId = IDUtils.toLong(this.getPageCache().get(fieldKey + MY_SEPARATOR + entryRowId + "viewId"));
                        if (IDUtils.isNotNull(viewId)) {
                            templateModel.getDimemsionViews().put(rcde.getDimension().getNumber() + "_" + (isRowEntry ? "r" : "c") + i, IDUtils.toLong(viewId));
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
                            rcde.setViewNumber(dynamicObject.getString("number"));
                        }
                    } else if ((fieldKey.startsWith(ROWMETRIC) || fieldKey.startsWith(RANKMETRIC))
                            && this.getPageCache().get(fieldKey + MY_SEPARATOR + entryRowId) != null) {

                        List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils
                                .fromJsonString(this.getPageCache().get(fieldKey + MY_SEPARATOR + entryRowId), List.class);
                        if (null == list || list.isEmpty()) {
                            continue;
                        }
                        List<IMetricDimMmeber> members = new ArrayList<>(16);
                        p.setMetricDimMmebers(members);
                        list.forEach(m -> {
                            IMetricDimMmeber mem = new DefaultMetricDimMmeber();
                            mem.setId(Long.parseLong(m.get("id") + ""));
                            mem.setNumber(m.get("number"));
                            mem.setName(m.get("name"));
                            mem.setScope(Integer.parseInt(m.get("scope")));
                            if (null != m.get("use")) {
                                mem.setUse(m.get("use"));
                            }
                            // 枚举度量小组私有维度的成员赋值shownumber
                            mem.setShowNumber(m.get("shownumber"));
                            members.add(mem);
                        });

                    }

                }
            }
        }
        return true;
    }

    private void removeDimensionViewsMember(Map<String, Long> dimemsionViews, String c) {
        // Removes every key containing the marker, e.g. _r removes Account_r0 and Entity_r3.
        Set<String> rKey = dimemsionViews.keySet().stream().filter(x -> x.contains(c)).collect(Collectors.toSet());
        for (String key : rKey) {
            dimemsionViews.remove(key);
        }
    }

    /**
     * 获取成员自定义属性转换模型
     * 
     * @param tempDimMember
     * @param curMemPropertys
     *            <memnum,列表[memnum]>
     * @param propertys
     */
    public void setMemPropertyByNum(DefaultDimMember tempDimMember, Map<String, List<PropertyObj>> curMemPropertys, List<PropertyEntry> propertys) {
        // Rebuilds the member's property values: one entry per dimension property in order,
        // holding the member's first value for that property with scope 10, or null when it has
        // none; a member absent from the map ends up with no entries.
        String memNum = tempDimMember.getNumber();
        tempDimMember.getPropertyValueEntries().clear();
        if (curMemPropertys.containsKey(memNum)) {
            // <属性id, propertyobj> 只获取当前成员的自定义属性
            Map<Long, List<PropertyObj>> propertyMap = curMemPropertys.get(memNum).stream()
                    .collect(Collectors.groupingBy(PropertyObj::getId));

            for (PropertyEntry property : propertys) {
                PropertyValueEntry propertyValue = null;
                Long dimId = property.getId();
                if (propertyMap.containsKey(dimId) && propertyMap.get(dimId).size() > 0) {
                    PropertyObj memProperty = propertyMap.get(dimId).get(0);
                    if (memProperty.getPropertyValueEntries() != null && memProperty.getPropertyValueEntries().size() > 0) {
                        PropertyMemObj curMemProperty = (PropertyMemObj) memProperty.getPropertyValueEntries().get(0);
                        propertyValue = new PropertyValueEntry(curMemProperty.getId(), curMemProperty.getName(), curMemProperty.getNumber(), 10);
                        propertyValue.setDseq(memProperty.getDseq());
                    }
                }
                tempDimMember.getPropertyValueEntries().add(propertyValue);

            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case ITEMBT_ADDROWPARTITION:
                int i = this.getModel().createNewEntryRow(ENTRYENTITY4ROW);
                this.getModel().getEntryRowEntity(ENTRYENTITY4ROW, i).set("id", DBServiceHelper.genGlobalLongId());
                break;
            case ITEMBT_COPYROWPARTITION:
                copyEntryRow(ENTRYENTITY4ROW);
                break;
            case ITEMBT_DELROWPARTITION:
                deleteEntryRow(ENTRYENTITY4ROW);
                break;
            case ITEMBT_ADDRANKPARTITION:
                int newRow = this.getModel().createNewEntryRow(ENTRYENTITY4RANK);
                this.getModel().getEntryRowEntity(ENTRYENTITY4RANK, newRow).set(
                        "id",
                        DBServiceHelper.genGlobalLongId());
                break;
            case ITEMBT_COPYRANKPARTITION:
                copyEntryRow(ENTRYENTITY4RANK);
                break;
            case ITEMBT_DELRANKPARTITION:
                deleteEntryRow(ENTRYENTITY4RANK);
                break;
            case ITEMBT_ADDCOMBINEROWPARTITION:
                addCombineEntryRow(ENTRYENTITY4ROW);
                break;
            case ITEMBT_ADDCOMBINERANKPARTITION:
                addCombineEntryRow(ENTRYENTITY4RANK);
                break;
            case ITEMBT_ROWMOVEUP:
                entryEntityMove("row", "up");
                break;
            case ITEMBT_ROWMOVEDOWN:
                entryEntityMove("row", "down");
                break;
            case ITEMBT_RANKMOVEUP:
                entryEntityMove("rank", "up");
                break;
            case ITEMBT_RANKMOVEDOWN:
                entryEntityMove("rank", "down");
                break;
            default:
                break;
        }
    }

    /**
     * 复制行数据
     * @param entityKey 行或列区
     */
    private void copyEntryRow(String entityKey) {
        EntryGrid entryGrid = (EntryGrid) getControl(entityKey);
        int[] selectPosArr = entryGrid.getSelectRows();
        if (selectPosArr == null || selectPosArr.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行", "BgTemplatePartitionSettingPlugin_22", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Copies are appended at the end, so the copy of the i-th selected row sits at start plus
        // i.
        int start = getModel().getEntryRowCount(entityKey);
        getModel().copyEntryRow(entityKey, selectPosArr, true);
        EntryProp entityProp = (EntryProp) getModel().getProperty(entityKey);
        EntryType entryType = (EntryType) entityProp.getDynamicCollectionItemPropertyType();
        Map<String, IDataEntityProperty> entityFields = entryType.getFields();

        // The id and cache updates run between beginInit and endInit.
        getModel().beginInit();
        for (int i = 0; i < selectPosArr.length; i++) {
            int oldRowPos = selectPosArr[i];
            int newRowPos = start + i;
            Long oldEntryRowId = this.getModel().getEntryRowEntity(entityKey, oldRowPos).getLong("id");
            long newEntryRowId = DBServiceHelper.genGlobalLongId();
            getModel().getEntryRowEntity(entityKey, newRowPos).set("id", newEntryRowId);
            // Per-row cache entries move from the old id to the new one for each field: metric
            // cells with their id lists, and rowdim or rankdim cells with their view ids; other
            // fields are skipped.
            for (Map.Entry<String, IDataEntityProperty> fileldEntry : entityFields.entrySet()) {
                String oldAction = fileldEntry.getValue().getName() + MY_SEPARATOR + oldEntryRowId;
                String newAction = fileldEntry.getValue().getName() + MY_SEPARATOR + newEntryRowId;
                String oldCacheStr = (String) this.getPageCache().get(oldAction);
                if (StringUtils.isEmpty(oldCacheStr)) {
                    continue;
                }
                if (oldAction != null && (oldAction.startsWith(ROWMETRIC) || oldAction.startsWith(RANKMETRIC))) {
                    this.getPageCache().put(newAction, oldCacheStr);
                    this.getPageCache().put(newAction + "metrics", this.getPageCache().get(oldAction + "metrics"));
                } else if (!checkControlKey(oldAction)
                        && (oldAction == null || !oldAction.startsWith(PREFIX_ROWDIM) && !oldAction.startsWith(PREFIX_RANKDIM))) {
                    continue;
                } else if (!checkControlKey(oldAction)) {// 该类型集合枚举维控件的value存放在PageCache中，因此需要复制一次
                    String viewId = (String) this.getPageCache().get(oldAction + "viewId");
                    if (StringUtils.isNotEmpty(viewId)) {
                        this.getPageCache().put(newAction + "viewId", viewId);
                    }
                    this.getPageCache().put(newAction, oldCacheStr);
                }

            }
        }
        getModel().endInit();
    }

    private void deleteEntryRow(String entryId) {

        // Removes the dimension view keys of deleted rows, matched by containing _r or _c plus the
        // row index, and persists the model before the rows are deleted.
        int[] rows = getEnterySelectRows(entryId);
        if (rows.length > 0) {
            String partition = ENTRYENTITY4ROW.equals(entryId) ? "_r" : "_c";
            // 同步维度视图缓存
            Map<String, Long> dimViews = this.getTemplateModel().getDimemsionViews();
            if (dimViews != null && dimViews.size() > 0) {
                Iterator<String> it = dimViews.keySet().iterator();
                while (it.hasNext()) {
                    String viewKey = it.next();
                    for (int index : rows) {
                        if (viewKey.contains(partition + index)) {
                            it.remove();
                            break;
                        }
                    }
                }
                this.cacheTemplateModel();
            }
            getModel().deleteEntryRows(entryId, rows);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BgTemplatePartitionSettingPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
    }

    private int[] getEnterySelectRows(String entityid) {
        EntryGrid eg = (EntryGrid) this.getControl(entityid);
        return eg.getSelectRows();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String ctrlKey = e.getProperty().getName();
        // Only the first change of the set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        // 合并度量
        if ("radiogroupfield".equals(ctrlKey)) {
            getPageCache().put("tabpageapChanged", "true");
        } else if (checkControlKey(ctrlKey) && changeData.getOldValue() instanceof String
                && StringUtils.isNotEmpty((String) changeData.getOldValue()) && changeData.getNewValue() instanceof String && StringUtils.isEmpty((String) changeData.getNewValue())) {
            // 判断原值和新值，判断清空发生了
            this.getPageCache().put(ctrlKey, SerializationUtils.toJsonString(new ArrayList<>()));
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        if (tabSelectEvent == null || (tabSelectEvent != null && "tabpageap1".equals(tabSelectEvent.getTabKey()))) {
            EntryGrid egrow = (EntryGrid) this.getControl(ENTRYENTITY4ROW);
            EntryGrid egrank = (EntryGrid) this.getControl(ENTRYENTITY4RANK);

            List<String> rowFieldKeys = new ArrayList<>();
            List<String> rankFieldKeys = new ArrayList<>();
            List<String> visibleRowFieldKeys = new ArrayList<>();
            List<String> visibleRankFieldKeys = new ArrayList<>();

            egrow.getFieldEdits().forEach(f -> rowFieldKeys.add(f.getFieldKey()));
            egrank.getFieldEdits().forEach(f -> rankFieldKeys.add(f.getFieldKey()));

            egrow.getView().setVisible(false, rowFieldKeys.toArray(new String[rowFieldKeys.size()]));
            egrank.getView().setVisible(false, rankFieldKeys.toArray(new String[rankFieldKeys.size()]));

            boolean metricInRow = ("1").equals((getModel().getValue("radiogroupfield") + ""));

            if (metricInRow) {
                egrow.getView().setVisible(true, ROWMETRIC);
                visibleRowFieldKeys.add(ROWMETRIC);
            } else {
                egrank.getView().setVisible(true, RANKMETRIC);
                visibleRankFieldKeys.add(RANKMETRIC);
            }

            List<Map<String, String>> allp = getPointEntry();
            String sKey = null;
            for (Map<String, String> map : allp) {
                if ("panel3".equals(map.get("panel"))) {
                    // Dimensions with a preset rowdim column show it; user-defined ones show their
                    // mapped selfdefine column renamed to the dimension; other points such as
                    // properties get no column.
                    if (rowFieldKeys.contains(PREFIX_ROWDIM + map.get("number").toLowerCase())) {
                        egrow.getView().setVisible(true, PREFIX_ROWDIM + map.get("number").toLowerCase());
                        visibleRowFieldKeys.add(PREFIX_ROWDIM + map.get("number").toLowerCase());
                    } else if (map.get("entity") != null && map.get("entity").equals(USERDEFINE_MEMBERTREE_MODEL)) {
                        sKey = (String) this.getPageCache().get(ROWDIM_SELFDEFINE + map.get("number"));
                        egrow.getView().setVisible(true, sKey);
                        visibleRowFieldKeys.add(sKey);
                        // 设置名称
                        egrow.setColumnProperty(sKey, "header", new LocaleString(map.get("name")));
                    }
                } else if ("panel4".equals(map.get("panel"))) {
                    if (rankFieldKeys.contains(PREFIX_RANKDIM + map.get("number").toLowerCase())) {
                        egrank.getView().setVisible(true, PREFIX_RANKDIM + map.get("number").toLowerCase());
                        visibleRankFieldKeys.add(PREFIX_RANKDIM + map.get("number").toLowerCase());
                    } else if (map.get("entity") != null && map.get("entity").equals(USERDEFINE_MEMBERTREE_MODEL)) {
                        sKey = (String) this.getPageCache().get(RANKDIM_SELFDEFINE + map.get("number"));
                        egrank.getView().setVisible(true, sKey);
                        visibleRankFieldKeys.add(sKey);
                        // 设置名称
                        egrank.setColumnProperty(sKey, "header", new LocaleString(map.get("name")));
                    }
                }
            }
            // 设置可见列的编辑器属性
            IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            for (String key : visibleRowFieldKeys) {
                // Sets editor property sx to false for every visible column.
                clientViewProxy.invokeControlMethod(ENTRYENTITY4ROW, "setColEditorProp", new Object[] { key, "sx", false });
            }
            for (String key : visibleRankFieldKeys) {
                clientViewProxy.invokeControlMethod(ENTRYENTITY4RANK, "setColEditorProp", new Object[] { key, "sx", false });
            }

            getPageCache().put(VISIBLE_ROW_FIELDKEYS, SerializationUtils.toJsonString(visibleRowFieldKeys));
            getPageCache().put(VISIBLE_RANK_FIELDKEYS, SerializationUtils.toJsonString(visibleRankFieldKeys));
            // The changed mark is cleared because the columns now match the layout.
            getPageCache().put("tabpageapChanged", null);
        }
        // Only a real tab event updates the current tab key.
        if (tabSelectEvent != null) {
            getPageCache().put(CURRENT_TABKEY, tabSelectEvent.getTabKey());
        }

    }

    /**
     * Returns the first dimension with this seq, or null.
     */
    private IDimension getDimByDseq(int dseq) {
        if (allDims != null) {
            for (IDimension d : allDims) {
                if (d.getDSeq().intValue() == dseq) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Linear search by number; null for a null or unknown number.
     */
    protected IDimension getDimByNumber(String number) {
        if (allDims != null && number != null) {
            for (IDimension d : allDims) {
                if (number.equals(d.getNumber())) {
                    return d;
                }
            }
        }
        return null;
    }

    // 获取属性
    protected PropertyEntry getPropertyByNumber(String number) {
        if (allPropertys != null && number != null) {
            for (PropertyEntry p : allPropertys) {
                if (number.equals(p.getNumber())) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Same loading as initialize, but only when allDims is null or empty; dimNumbers is refreshed
     * in that case.
     */
    public List<IDimension> getAllDims() {
        if (this.allDims == null || this.allDims.isEmpty()) {
            if (getPageCache().get("allDims") != null) {
                this.allDims = (List<IDimension>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("allDims"));
            } else {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());
                this.allDims = new ArrayList<>(16);
                dims.forEach(d -> {
                    IDimension dim = new DefaultDimension();
                    dim.setId(d.getId());
                    dim.setNumber(d.getNumber());
                    dim.setShortNumber(d.getShortNumber());
                    dim.setName(d.getName());
                    dim.setDSeq(d.getSeq());
                    dim.setMemberModel(d.getMemberModel());
                    this.allDims.add(dim);
                });
                getPageCache().put("allDims", ObjectSerialUtil.toByteSerialized(this.allDims));
            }
            dimNumbers.clear();
            this.allDims.forEach(d -> dimNumbers.add(d.getNumber()));
        }
        return this.allDims;
    }

    /**
     * Dynamic control keys start with epm_ (member tree signs) or eb_ (property signs); grid
     * column keys such as rowdimaccount and fixed controls such as firstgrid do not.
     */
    protected boolean checkControlKey(String controlKey) {
        if (controlKey == null) {
            return false;
        }
        return (controlKey.startsWith("epm_") || controlKey.startsWith("eb_"));
    }

    /**
     * 行、列分区分录的上下移动
     * 
     * @param rowOrRank
     * @param upOrDown
     */
    private void entryEntityMove(String rowOrRank, String upOrDown) {
        String entityKey = "";
        if ("row".equals(rowOrRank)) {
            entityKey = ENTRYENTITY4ROW;
        } else if ("rank".equals(rowOrRank)) {
            entityKey = ENTRYENTITY4RANK;
        }
        int entryRowCount = this.getModel().getEntryRowCount(entityKey);
        int index = this.getModel().getEntryCurrentRowIndex(entityKey);
        if (entryRowCount == 0) {
            return;
        }
        // 已设置维度视图的分区不允许移动
        Map<String, Long> dimViews = this.getTemplateModel().getDimemsionViews();
        if (dimViews != null && dimViews.size() > 0) {
            // Any view key of this axis blocks the move, not only one for the selected row; such
            // keys embed a row index, e.g. Account_r2.
            boolean hasDimView = dimViews.keySet().stream().anyMatch(e -> e.contains("_" + ("row".equals(rowOrRank) ? "r" : "c")));
            if (hasDimView) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("分区已设置维度视图不允许移动。", "BgTemplatePartitionSettingPlugin_27", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        // No selection gives a tip; moving the first row up or the last row down gives a tip and
        // keeps the index.
        if (index < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行", "BgTemplatePartitionSettingPlugin_22", "epm-eb-formplugin", new Object[0]));
        } else {
            // 往上移
            if ("up".equals(upOrDown)) {
                if (index == 0) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("已是第一行，无法上移。", "BgTemplatePartitionSettingPlugin_23", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getModel().moveEntryRowUp(entityKey, index);
                    index--;
                }
                // 往下移
            } else if ("down".equals(upOrDown)) {
                if (index == entryRowCount - 1) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("已是最后一行，无法下移。", "BgTemplatePartitionSettingPlugin_24", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getModel().moveEntryRowDown(entityKey, index);
                    index++;
                }
            }
            // Refreshes the grid and reselects the row at its new position.
            this.getView().updateView(entityKey, index);
            EntryGrid entryGrid = (EntryGrid) getControl(entityKey);
            entryGrid.selectRows(index);
        }
    }

    /**
     * Adds a combined partition row: flagged iscombine so cellClick opens no member selector, with
     * its seq cell shaded grey.
     */
    private void addCombineEntryRow(String entityKey) {
        int newEntryRow = this.getModel().createNewEntryRow(entityKey);
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entityKey, newEntryRow);
        entryRowEntity.set("id", DBServiceHelper.genGlobalLongId());
        entryRowEntity.set(entityKey + "iscombine", true);
        EntryGrid entryGrid = (EntryGrid) this.getControl(entityKey);
        List<CellStyle> cellStyleList = new ArrayList<>(16);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(newEntryRow);
        cellStyle.setBackColor("#eeeeee");
        cellStyle.setFieldKey("seq");
        cellStyle.setStyles();
        cellStyleList.add(cellStyle);

        entryGrid.setCellStyle(cellStyleList);
    }

    /**
     * 获得当前维度的视图id
     * 
     * @param sign
     * @param dimNumber
     * @param dataSetId
     * @param dimId
     * @return
     */
    private long getDimViewId(String sign, String dimNumber, long dataSetId, long dimId) {
        // Returns 0 when no source supplies a view; a dataset id of 0 skips the dataset lookup.
        long viewId = 0;
        if (sign != null && getPageCache().get(sign + "viewId") != null) {
            // 行列分区枚举维度
            viewId = Long.parseLong(getPageCache().get(sign + "viewId"));
        } else if (dimNumber != null && getTemplateModel().getDimemsionViews().get(dimNumber) != null) {
            // 已经修改过的固定维度
            viewId = getTemplateModel().getDimemsionViews().get(dimNumber);
        } else {
            // 未修改过的固定维度，取数据集对应的维度视图
            DynamicObject dynamicObject = dataSetId == 0 ? null : BusinessDataServiceHelper.loadSingle(dataSetId, "eb_dataset");
            if (dynamicObject != null) {
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(dynamicObject.getLong("model.id"));
                viewId = ReportQueryHelper.getDimViewId(orCreate, dataSetId, dimId);
            }
        }
        return viewId;
    }

    /**
     * 设置维度属性
     * 
     * @param isRowRange
     */
    private void setDimProperty(Boolean isRowRange) {
        String rangeSign = isRowRange ? ResManager.loadKDString("行", "BgTemplatePartitionSettingPlugin_7", "epm-eb-formplugin", new Object[0])
                : ResManager.loadKDString("列", "BgTemplatePartitionSettingPlugin_8", "epm-eb-formplugin", new Object[0]);
        FormShowParameter showParam = null;
        showParam = new FormShowParameter();

        List<Map<String, String>> rangeDims = getRangeDim(isRowRange);
        if (rangeDims.size() == 0) {
            String errStr = ResManager.loadResFormat("请按要求填写“%1”的维度属性。", "BgTemplatePartitionSettingPlugin_28", "epm-eb-formplugin", new Object[] { rangeSign });
            this.getView().showErrorNotification(errStr);
            return;
        }

        String caption = ResManager.loadResFormat("%1维度属性设置", "BgTemplatePartitionSettingPlugin_29", "epm-eb-formplugin", new Object[] { rangeSign });
        showParam.setCaption(caption);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_dimpropertysetting");
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", this.getModelId());
        params.put("dimMaps", SerializationUtils.toJsonString(rangeDims));
        List<Map<String, String>> f7Items = getF7itemsByDim(rangeDims, true);
        String propertyMapsCache = "";
        if (f7Items.size() > 0) {
            propertyMapsCache = SerializationUtils.toJsonString(f7Items);
        }
        params.put("propertyMaps", propertyMapsCache);
        showParam.setCustomParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_PROPERTYSETTING);
        showParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParam);
    }

    /**
     * Row or column points whose member tree is entity, account or user-defined, the only kinds
     * that may carry properties.
     */
    private List<Map<String, String>> getRangeDim(Boolean isRowRange) {
        List<String> needDims = Arrays.asList("epm_entitymembertree", "epm_accountmembertree", "epm_userdefinedmembertree");
        List<Map<String, String>> all = getPointEntry();
        String panel = isRowRange ? ROWPANEL : RANKPANEL;
        List<Map<String, String>> rangeDims = all.stream()
                .filter(map -> panel.equalsIgnoreCase(map.get("panel")) && needDims.contains(map.get("entity"))).collect(Collectors.toList());
        return rangeDims;
    }

    /**
     * 根据当前维度筛选F7属性
     * 
     * @param curDims
     */
    private List<Map<String, String>> getF7itemsByDim(List<Map<String, String>> curDims, Boolean isExists) {
        List<Map<String, String>> curF7Items = new ArrayList<>(16);
        String propertyMapsCache = this.getPageCache().get("CacheDimPropertySelected");
        if (!StringUtils.isEmpty(propertyMapsCache)) {
            List<Map<String, String>> allF7Items = SerializationUtils.fromJsonString(propertyMapsCache, List.class);
            curF7Items = TemplateHelper.filterF7itemsByDim(allF7Items, curDims, isExists);
        }
        return curF7Items;
    }

    /**
     * 获得选择的成员属性 只有当属性存在缓存中才能真实存在
     * 
     * @param allDimPropertys
     * @return
     */
    private Map<Long, List<PropertyObj>> getDimPropertys(Map<Long, List<PropertyObj>> allDimPropertys) {
        // Keeps only the properties present in the cached selection; an empty LinkedHashMap when
        // nothing is selected.
        Map<Long, List<PropertyObj>> result = new LinkedHashMap<>();
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        if (StringUtils.isEmpty(f7SelectedStr)) {
            return result;
        }
        List<Map<String, String>> f7items = SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        result = TemplateHelper.getDimPropertys(allDimPropertys, f7items);
        return result;
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        String result = "";
        List<Map<String, String>> allp = getPointEntry();
        for (Map<String, String> map : allp) {
            if (map.get("sign").equalsIgnoreCase(controlKey)) {
                result = map.get("number");
                break;
            }
        }
        return result;
    }

    @Override
    public Long getModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }

    /**
     * 获取对应维度多个成员的全部属性
     * 
     * @param memNumbers
     * @return <memnum,属性值对象>
     */
    private Map<String, List<PropertyObj>> getPropertyMapByDimNum(List<String> memNumbers, String dimensionNum) {
        // One entry per member number, with an empty list for members without properties; an empty
        // map for empty input.
        Map<String, List<PropertyObj>> result = new HashMap<>(16);
        if (memNumbers.size() > 0) {
            Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties(memNumbers, this.getModelId(),
                    dimensionNum);
            for (String memNumber : memNumbers) {
                if (propertyMap.containsKey(memNumber)) {
                    result.put(memNumber, propertyMap.get(memNumber));
                } else {
                    result.put(memNumber, new ArrayList<>(16));
                }
            }
        }
        return result;
    }

    /**
     * @return void
     * @Description 设计时，为固定区域 设置默认值
     */
    private void setDefaultValue() {
        // New templates: fixed dimensions get a default member with scope 10, page dimensions
        // other than Entity one with scope 40.
        List<Map<String, String>> list = getPointEntry();
        for (Map<String, String> map : list) {
            if (HIDEDIMPANEL.equals(map.get("panel"))) {
                setViewpointValueNew(map);
            } else if (PAGEPANEL.equals(map.get("panel"))) {
                if (!"Entity".equals(map.get("number"))) {// 组织维度除外，不用改动，给默认值
                    initDefaultValue(map.get("sign"), map.get("entity"), map.get("number"), "40", IDUtils.toLong(map.get("id")));
                }
            }
        }
    }

    /**
     * 隐藏维度给默认
     * 
     * @param map
     */
    private void setViewpointValueNew(Map<String, String> map) {
        // The default member number comes from getChangedNumber.
        initDefaultValue(map.get("sign"), map.get("entity"), getChangedNumber(map), "10", IDUtils.toLong(map.get("id")));
    }

    private void initDefaultValue(String sign, String entity, String number, String scope, Long dimensionId) {
        // Looks up the member by number within the dimension, caches a one-item list under the
        // sign and shows its name with scope text, trailing comma removed.
        DynamicObject obj = QueryDimensionServiceHelper.getMemberMsgByNumber(getTemplateModel().getModelId(), number, entity, dimensionId);
        long id = obj.getLong("id");
        List<Map<String, String>> li = new ArrayList<>();
        Map<String, String> m = new HashMap<>();// 默认成员组装字段
        m.put("id", String.valueOf(id));
        m.put("scope", scope);// 成员范围
        m.put("number", obj.getString("number"));
        m.put("name", obj.getString("name"));
        li.add(m);
        StringBuilder sb = new StringBuilder();
        this.buildPageViewShowName(sb, obj.getString("name"), Integer.parseInt(scope));
        if (StringUtils.isNotEmpty(sb.toString())) {
            this.getModel().setValue(sign, sb.substring(0, sb.length() - 1));
        }
        this.getPageCache().put(sign, SerializationUtils.toJsonString(li));
    }

    /**
     * Same display format as buildMultiSelectF7ReturnValue, read from a different resource key.
     */
    private void buildPageViewShowName(StringBuilder sb, final String name, final int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "BgFixTemplateDimSettingPlugin_0", "epm-eb-formplugin", new Object[0]))
                    .append(RangeEnum.getRangeByVal(val).getName())
                    .append(',');
        }
    }

    /**
     * 固定维度默认值
     * 
     * @param map
     * @return
     */
    private String getChangedNumber(Map<String, String> map) {
        // Fixed default member numbers per member tree; any other tree uses the short number plus
        // None.
        String memberModel = map.get("entity");// 成员树
        String number = null;
        switch (memberModel) {
            case "epm_audittrialmembertree":// 审计轨迹
                number = "EntityInput";
                break;
            case "epm_changetypemembertree":// 变动类型
                number = "CurrentPeriod";
                break;
            case "epm_icmembertree":// 内部公司
                number = "ICNone";
                break;
            case "epm_metricmembertree":// 度量
                number = "Money";
                break;
            case "epm_currencymembertree":// 币种
                number = "CNY";
                break;
            case "epm_datatypemembertree":// 数据类型
                number = "Budget";
                break;
            default:
                number = map.get("shortnumber") + "None";
                break;
        }

        return number;
    }

    @Override
    public void inputFocus(FireFocusEvent fireFocusEvent) {
        TextEdit source = (TextEdit) fireFocusEvent.getSource();
        if (source.isFireFocus()) {
            this.getPageCache().put("startfocus", "true");
        }
    }
}

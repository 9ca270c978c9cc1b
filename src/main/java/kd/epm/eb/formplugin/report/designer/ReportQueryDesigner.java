/*
 * Runs the designer side of a report query page: the dimensions of a data set are laid out as row,
 * column and page controls. Row and column sides are further split into partition tabs such as
 * rowpart1 and colpart2. All state lives in the page cache: allPoint maps each control key to its
 * dimension info (sign, number, panel, id, name, seq, entity), selections are cached per control
 * key plus tab key, and view ids are cached under keys ending in viewId. Most edits end by
 * clicking btn_ok, which builds an ITemplateModel and sends it as a dimdesigner command to the
 * parent page's MainPage plugins.
 */
package kd.epm.eb.formplugin.report.designer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.target.service.TargetSchemeService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.BaseEditElement;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.utils.TemplateModelHelper;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.DefaultHeaderAreaSetting;
import kd.epm.eb.spread.template.headerarea.HeaderAreaInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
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
import org.apache.commons.collections4.CollectionUtils;


/**
 * 报表设计器
 * 模型报表设计器
 *
 * 报表查询方案
 */
public class ReportQueryDesigner extends AbstractFormPlugin implements CommonMethod, DynamicPage, SubPage, IReportQueryDesigner, BeforeF7SelectListener, ReportQueryDesignerConstant, TabCloseListener {

    private static final Log log = LogFactory.getLog(ReportQueryDesigner.class);


    /**
     * Every dimension of the model, copied into IDimension objects by setAllDims from the model
     * cache or from the byte-serialized copy under cache_alldims. createTemplateModel walks this
     * list to put Scenario, Process and an unused Currency into the hidden area of the template,
     * so it must be filled before a template is built.
     */
    private List<IDimension> allDims = new ArrayList<>(16);

    /**
     * Runtime entity metadata of this form, read at most once per plugin instance by
     * bindCtrlMapping. Each text field created for a row or column dimension is appended to its
     * items, so the metadata grows with the dynamic controls of the current layout.
     */
    private EntityMetadata entityMeta = null;

    /**
     * Lazily set by getModelCacheHelper for the page's model. createTemplateModel and
     * setDefaultSingleDim read the field directly, which works because both call
     * getModelCacheHelper earlier in the same call and so have already filled it.
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * The dimension list is restored before bindCtrlMapping re-adds the dynamic ebf7 fields, so
     * later events of this plugin can resolve those keys in the model and the view. Passing false
     * reuses the cached list when one exists instead of reading the model cache again.
     */
    @Override
    public void initialize() {
        super.initialize();
        setAllDims(false);
        bindCtrlMapping();
    }

    /**
     * Forwards a command to the parent view. Every plugin of the parent that implements MainPage
     * gets dispatchMsg with the parent view, except one whose class name is exactly
     * QueryListPlugin, which is skipped by a string comparison of the class name. The current view
     * must have a parent view, since the parent is used directly.
     */
    @Override
    public void sendMsg(IFormView currView, CommandParam cmd) {
        IFormView parentView = currView.getParentView();
        FormViewPluginProxy proxy = (FormViewPluginProxy) parentView.getService(FormViewPluginProxy.class);
        proxy.getPlugIns().forEach(e -> {
            if (MainPage.class.isAssignableFrom(e.getClass()) && !"kd.epm.eb.formplugin.report.query.QueryListPlugin".equals(e.getClass().getName())) {
                ((MainPage) e).dispatchMsg(parentView, cmd);
            }
        });
        // Sends the parent view's pending form actions through this view, so the client sees the
        // changes the dispatched plugins made to the parent during this request.
        currView.sendFormAction(parentView);
    }

    /**
     * Rebuilds the dynamic part of the entity type from the cached layout. Every property except
     * dataset and dataset_id is removed, then each row or column control key gets a text property
     * and a text control, and each page key gets a base data F7. Called from initialize and again
     * after a drag, so the entity type follows the layout stored in allPoint rather than the
     * layout the page was opened with.
     */
    private void bindCtrlMapping() {
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // Form and entity metadata are read only when this instance has none yet, found through
        // the form number of the main entity type; later calls reuse the same metadata object.
        if (entityMeta == null) {
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                    MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);

            entityMeta =  (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        }

        // Removing all other properties first means a dimension moved between panels, say from its
        // _row key to its _page key, does not leave its old key behind as a property of the entity
        // type.
        props.removeIf(e -> !"dataset".equals(e.getName()) && !"dataset_id".equals(e.getName()));
        // 行列维度建文本控件，页面维度建基础资料F7
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        pointEntry.values().forEach(dimInfo -> {

            String f7Key = dimInfo.get("sign");
            // The suffix of the key alone decides the control: a key ending in row goes into
            // rowdimpanel, one ending in col into coldimpanel, one ending in page into
            // pagedimpanel as a base data F7 of the entity named in the dimension info. Keys with
            // any other suffix get no field at all.
            if (f7Key.endsWith("row") || f7Key.endsWith("col")) {
                String panel = f7Key.endsWith("row") ? "rowdimpanel" : "coldimpanel";
                addTextFieldToMainEntity((Container) getControl(panel), mainEntityType, entityMeta, f7Key, getModel(), getView());
            } else if (f7Key.endsWith("page")) {
                DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("pagedimpanel"), mainEntityType, f7Key, dimInfo.get("entity"), getModel(), getView());
            }
        });
    }



    /**
     * Registers fieldKey as a text property of the entity type, adds a matching TextField to the
     * entity metadata, and builds a runtime control from a FieldAp wired to the given model and
     * view, placing it into the container. The property must exist before the control is built, or
     * the model could not store a value under the key.
     */
    private void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity,
                                          EntityMetadata entityMeta, String fieldKey,
                                          IDataModel model, IFormView view){
        TextProp fieldprop = new TextProp();
        fieldprop.setName(fieldKey);
        targetEntity.addProperty(fieldprop);

        // For an entry grid container the property is also added to the entry's item type, because
        // grid values are held on the entry rows, not on the main entity.
        if (targContainer instanceof EntryGrid) {
            EntryProp entryProp = ((EntryProp)targetEntity.getProperties().get(targContainer.getKey()));
            entryProp._collectionItemPropertyType.addProperty(fieldprop);
        }


        FieldAp field = new FieldAp();
        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);
        TextField textFiled = new TextField();
        textFiled.setKey(fieldKey);
        textFiled.setEntityMetadata(entityMeta);
        entityMeta.getItems().add(textFiled);

        field.setField((Field) textFiled);

        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);

    }


    /**
     * cache_tab and the node id are copied from the show parameters into the page cache first,
     * because getCurNodeCacheName, isFromTargetCusReport and returnTemplateModelData read
     * cache_tab from the page cache. getCurNodeCacheName throws KDBizException when cache_tab is
     * empty, so a page opened without that parameter fails here.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setCache("cache_tab", (String) getFormCustomParam("cache_tab"));
        setCache(getCurNodeCacheName(), (String) getFormCustomParam(getCurNodeCacheName()));
        // The data set picker is disabled when the page is opened from the target report tab or
        // from a shared node, so the data set cannot be switched there.
        getView().setEnable(!isDataEable(), "dataset");

        // Loads the layout, fills all controls and then clicks btn_ok so the parent report is
        // built once for the fresh page.
        refreshPage();
    }


    /**
     * Without a TemplateModel show parameter the layout is built from the data set dimensions and
     * the user's saved query scheme; with one, it is replayed from that template.
     */
    private void loadPageInfo() {
        boolean isNeedInitData = isNeedInitData();
        if (isNeedInitData) {
            loadDatasetDimData();
        } else {
            ITemplateModel templateModel = getTemplateModelFromShowParam();
            loadPageInfoByTemplateModel(templateModel);
        }
    }

    /**
     * Turns a template into page cache state: row and column partitions become per-tab member
     * caches, page dimensions become single-member caches, then both tab strips are rebuilt. A
     * template that is null, has no partition setting, or has an empty row or column partition
     * list is rejected with KDBizException before any cache entry is written.
     */
    protected void loadPageInfoByTemplateModel(ITemplateModel templateModel) {
        if (templateModel == null || templateModel.getPartitionSetting() == null ||
                (templateModel.getPartitionSetting().getColPartition().size() == 0) || (templateModel.getPartitionSetting().getRowPartition().size() == 0)) {
            throw new KDBizException(ResManager.loadKDString("\u6a21\u677f\u672a\u8bbe\u7f6e\u884c\u5206\u533a\u6216\u8005\u5217\u5206\u533a\uff0c\u4e0d\u53ef\u6253\u5f00\u62a5\u8868\u3002", "ReportQueryDesigner_0", "epm-eb-formplugin", new Object[0]));
        }

        // 根据模板设置行分区 和 列分区
        buildPartitionInfo(templateModel, true);
        buildPartitionInfo(templateModel, false);
        // 校验模板维度
        ReportQueryDesignerHelper.getInstance().checkDimensionisAll(templateModel);

        // 设置页面维度的缓存
        List<IPageDimensionEntry> pageDimList = templateModel.getPagemembentry();
        buildPageDimPanelInfo(templateModel, pageDimList);

        // 添加tab页
        toAddNewTab();
    }

    /**
     * Redraws both tab strips from the cached partition keys, so it must run after
     * cachePartTabKeys has stored them; each side's last key ends up selected.
     */
    protected void toAddNewTab() {
        toAddNewTab(getRowColPartTabKeys(true), true);
        toAddNewTab(getRowColPartTabKeys(false), false);
    }

    /**
     * Order matters: the data set value is set first because the later steps read the data set id,
     * then the panel controls are laid out, filled from cache, and finally enabled or disabled for
     * target reports. Executing the lock earlier would act on controls that are not yet rendered.
     */
    private void initPageData() {
        initDataset();
        loadDimPanelData();
        loadPartitionData();
        executeLock();
    }

    /**
     * With no cached or passed data set id the model's default data set is loaded, set on the
     * model and cached; a model without a default raises KDBizException asking the user to choose
     * a data set. With an id, the value is set between beginInit and endInit so the data set
     * change handlers, which clear partitions and reload everything, are not run for this initial
     * value.
     */
    private void initDataset() {
        Long dataSetId = getDataSetId();
        if (IDUtils.isNull(dataSetId)) {
            DynamicObject dynamicObject = DataSetServiceHelper.loadDefault(getModelId());
            if (null == dynamicObject) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6570\u636e\u96c6\u3002", "ReportQueryDesigner_20", "epm-eb-formplugin", new Object[0]));
            }
            getModel().setValue("dataset", dynamicObject);
            setCache("dataset", String.valueOf(dynamicObject.getString("id")));
        } else {
            getModel().beginInit();
            getModel().setValue("dataset", dataSetId);
            getModel().endInit();
        }
    }

    /**
     * Applies the lock set collected for target reports: each dimension control whose dimension
     * number is in the set is disabled and every other dimension control is enabled. Nothing
     * happens outside target reports or when no lock set is cached or passed as a parameter.
     */
    private void executeLock(){
        Set<String> needLockDims = getNeedLockDims();
        if (isFromTargetCusReport() && needLockDims != null) {
            Map<String, Map<String, String>> pointEntry = getPointEntry();
            for (Map.Entry<String, Map<String, String>> entry : pointEntry.entrySet()) {
                Map<String, String> dimInfo = entry.getValue();
                String dimNumber = dimInfo.get("number");
                getView().setEnable(!needLockDims.contains(dimNumber), dimInfo.get("sign"));
            }
        }
    }

    /**
     * For each page dimension of the template the first member is cached under the dimension's
     * control key as a single-member map with scope ONLY and an empty pid, plus the view id under
     * key + viewId. Members the user may not read, or not found in the model cache under the
     * template's view, are skipped, leaving that control without a cached value. An empty or null
     * list returns at once.
     */
    private void buildPageDimPanelInfo(ITemplateModel templateModel, List<IPageDimensionEntry> pageDimList) {
        if (CollectionUtils.isEmpty(pageDimList)) {
            return;
        }
        Long modelId = getModelId();
        Long dataSetId = getDataSetId();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(dataSetId);

        Map<String, String> allF7Map = getAllDimF7KeyMap();
        Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();

        for (IPageDimensionEntry pageDimensionEntry : pageDimList) {
            IDimension dimension = pageDimensionEntry.getDimension();
            String dimNumber = dimension.getNumber();
            List<IDimensionMember> members = pageDimensionEntry.getMembers();
            // allF7Map maps in both directions, so the dimension number yields the control key
            // here; a dimension missing from the layout gives a null key.
            String f7Key = allF7Map.get(dimNumber);
            Long dimViewId = templateModel.getDimemsionViews().get(dimNumber);
            if (CollectionUtils.isNotEmpty(members) && members.size() > 0) {
                IDimensionMember member = members.get(0);

                // A null permission set means no restriction; a non-null set that lacks the
                // member's id drops the member.
                Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModelId, dimViewId, true);
                if (permMemIds != null && !permMemIds.contains(member.getId())) {
                    continue;
                }
                if (modelCacheHelper.getMember(dimNumber, dimViewId,members.get(0).getId()) == null) {
                    continue;
                }
                Map<String, String> map = new LinkedHashMap<>(16);
                map.put("id", member.getId().toString());
                map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
                map.put("number", member.getNumber());
                map.put("name", member.getName());
                map.put("pid", "");

                setCache(f7Key, SerializationUtils.toJsonString(map));
                Long viewId = dimemsionViews.get(dimNumber);
                cacheCurPartDimViewId(f7Key, viewId);
            }
        }
    }


    /**
     * Copies one side's partitions from the template into the page cache. Partition n gets the tab
     * key rowpart n or colpart n; for each non-metric dimension the readable members that exist in
     * the model cache are stored as a JSON list under control key plus tab key, with the view id
     * looked up under r(n-1) or c(n-1). Metric members are cached under their own key on the
     * metric side. Finally the key list of each tab and the list of tabs are cached.
     */
    private void buildPartitionInfo(ITemplateModel templateModel, boolean isRowPart) {
        Long modelId = templateModel.getModelId();
        Long bizModel = templateModel.getTemplateBaseInfo().getBizModel();

        List<RowColPartition> rowColPartitions = templateModel.getPartitionSetting().getColPartition();
        String rowCol = isRowPart ? "row" : "col";

        if (isRowPart) {
            rowColPartitions = templateModel.getPartitionSetting().getRowPartition();
        }

        if (rowColPartitions.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("\u83b7\u53d6\u884c\u5217\u5206\u533a\u4fe1\u606f\u5931\u8d25\u3002", "ReportQueryDesigner_1", "epm-eb-formplugin", new Object[0]));
            return;
        }


        // 记录的行列分区标签
        List<String> rowColTabKeys = new ArrayList<>(10);
        String pre_part = isRowPart ? "rowpart" : "colpart";
        // 维度编码与F7控件key的双向映射
        Map<String, String> allF7Map = getAllDimF7KeyMap();

        Boolean metricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
        // i counts partitions from 1: the second row partition gets the tab key rowpart2 and looks
        // up its views with the suffix r1, the index used when createTemplateModel writes views
        // back as number_r1.
        int i = 0;
        for (RowColPartition rowColPartition : rowColPartitions) {
            i++;
            String rowColPartTabKey = pre_part + i;
            rowColTabKeys.add(rowColPartTabKey);

            List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
            List<IMetricDimMmeber> metricDimMmebers = rowColPartition.getMetricDimMmebers();
            // A partition without dimension entries still has its tab key recorded, but no
            // per-dimension caches and no cached F7 key list are written for it.
            if (CollectionUtils.isEmpty(rowColDimensionEntries)) {
                continue;
            }

            // 记录分区的维度 控件的key
            List<String> curPartCacheF7Keys = new ArrayList<>(10);
            for (IRowColDimensionEntry iRowColDimensionEntry : rowColDimensionEntries) {
                IDimension dimension = iRowColDimensionEntry.getDimension();
                String dimNumber = dimension.getNumber();

                // 判断是不是指标维度
                if ("Metric".equals(dimNumber)) {
                    continue;
                }

                // When the template entry has members, members is that very list, so the removals
                // below also change the template's entry.
                List<IDimensionMember> members = new ArrayList<>(10);
                if (CollectionUtils.isNotEmpty(iRowColDimensionEntry.getMembers())) {
                    members = iRowColDimensionEntry.getMembers();
                }

                Iterator<IDimensionMember> iterator = members.iterator();

                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

                // The view is looked up with the partition index, e.g. r0 for the first row
                // partition or c2 for the third column partition.
                Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimNumber,
                        isRowPart ? "r" + (i - 1) : "c" + (i - 1));
                Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModel, viewId, true);

                while (iterator.hasNext()) {
                    IDimensionMember next = iterator.next();
                    // Entries default to the member category; an entry that carries its own type,
                    // such as a property, keeps it and is not checked below.
                    String type = RangeF7PropertyCataEnum.Member.getIndex();

                    // 成员自带类型时以其为准
                    if (StringUtils.isNotEmpty(((DefaultDimMember) next).getType())) {
                        type = ((DefaultDimMember) next).getType();
                    }

                    // 校验成员
                    if (RangeF7PropertyCataEnum.Member.getIndex().equals(type)
                            && ((permMemIds != null && !permMemIds.contains(next.getId()))
                            || orCreate.getMember(dimNumber, viewId, next.getNumber()) == null)) {
                        // A plain member is removed when a permission set exists and lacks its id,
                        // or when its number is not found in the model cache under this view;
                        // property entries always pass.
                        iterator.remove();
                    }
                }

                String f7Key = allF7Map.get(dimNumber);
                String curPartCacheF7Key = getCurPartF7Key(f7Key, rowColPartTabKey);

                // Each cached entry holds id, scope, number, name and type as strings;
                // initRowColDimData, switchRowColPart and fillDimInfo all read this shape back.
                List<Map<String, String>> list = new ArrayList<>(members.size());
                for (IDimensionMember member : members) {
                    Map<String, String> map= new HashMap<>(16);
                    map.put("id", IDUtils.toString(member.getId()));
                    map.put("scope", String.valueOf(member.getScope()));
                    map.put("number", member.getNumber());
                    map.put("name", member.getName());
                    map.put("type", member.getType());
                    list.add(map);
                }
                // Even an empty list is cached, so the tab shows an empty field rather than an
                // older value.
                setCache(curPartCacheF7Key, SerializationUtils.toJsonString(list));

                curPartCacheF7Keys.add(curPartCacheF7Key);
                cacheCurPartDimViewId(curPartCacheF7Key, viewId);
            }

            // 指标单独设置
            if (metricInRow != null && metricInRow.equals(isRowPart) ) {
                // Runs only on the side that holds metrics; when isMetricInRow is null no metric
                // cache is written at all. The key is added to the tab's key list even when the
                // partition has no metric members, e.g. ebf7_metric_row_rowpart1.
                String curPartCacheF7Key = "ebf7_metric_" + rowCol + "_" + rowColPartTabKey;
                curPartCacheF7Keys.add(curPartCacheF7Key);

                if (metricDimMmebers.size() > 0 ) {
                    Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds("Metric", modelId,bizModel, null, true);
                    if (permMemIds != null){
                        // Permission filtering changes the partition's own metric list.
                        metricDimMmebers.removeIf(e -> !permMemIds.contains(e.getId()));
                    }
                    // 用缓存中成员的显示编码更新指标成员
                    for (IMetricDimMmeber metricDimMmeber : metricDimMmebers) {
                        // Show numbers are refreshed from the model cache by member number;
                        // members not found keep their old show number.
                        Member member = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), null, metricDimMmeber.getNumber());
                        if (member != null){
                            metricDimMmeber.setShowNumber(member.getShowNumber());
                        }
                    }

                    rowColPartition.setMetricDimMmebers(metricDimMmebers);
                    // Members no longer found by id in the model cache are removed before the list
                    // is cached.
                    metricDimMmebers.removeIf(e -> getModelCacheHelper().getMember("Metric", null, e.getId()) == null);
                    // The metric cache holds serialized IMetricDimMmeber objects rather than the
                    // map shape of other dimensions; fillDimInfo reads id, number, name,
                    // decimalnum and showNumber from it.
                    setCache(curPartCacheF7Key, SerializationUtils.toJsonString(metricDimMmebers));
                }
            }

            // The per-tab key list is what initRowColDimData, fillDimInfo's callers and
            // updateRowColPartAfterAddPart use to find the tab's caches.
            cacheCurPartF7Keys(rowColPartTabKey, curPartCacheF7Keys);
        }

        cachePartTabKeys(isRowPart, rowColTabKeys);
    }

    /**
     * Builds a two-way lookup from allPoint: each control key maps to its dimension number and
     * each number back to its control key. If two keys shared a number, the later one in allPoint
     * order wins the reverse entry.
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
     * Returns the template from the page cache, falling back to the TemplateModel show parameter
     * and caching what it read; null when neither exists. The JSON is parsed again on every call.
     */
    private ITemplateModel getTemplateModelFromShowParam() {

        String customParam = getCache("TemplateModel");
        if (customParam == null) {
            // 取不到缓存时从显示参数中读取并放入缓存
            customParam = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
            setCache("TemplateModel", customParam);
        }

        if (customParam == null) {
            return null;
        }

        return TemplateModelJSONUtil.parseITemplateModel(customParam);
    }

    /**
     * A template passed at opening means the layout is replayed from it instead of being built
     * from the data set.
     */
    private boolean isNeedInitData() {
        return getFormCustomParam("TemplateModel") == null;
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The eb_dopanel panel is shown only when the page is opened floating.
        getView().setVisible(isFloatShow(), "eb_dopanel");
        setPanelDimVisible();
    }


    /**
     * Applies the dimVisible flags of the share setting. The guard reads the querysetting show
     * parameter, while getShareSetting prefers the cached setting, so updates made by
     * updateDimPanelVisible only take effect on pages opened with querysetting. Outside floating
     * mode the parent process page is told to close the designer when all three panels have no
     * visible dimension and to show it otherwise.
     */
    private void setPanelDimVisible() {
        if (StringUtils.isEmpty((String) getFormCustomParam("querysetting"))) {
            return;
        }
        ShareSettingDto shareSetting = getShareSetting();
        Map<String, String> dimVisible = shareSetting.getDimVisible();
        boolean isNoVisibleRowDim=setPanelDimVisible("row", dimVisible);
        boolean isNoVisibleColDim=setPanelDimVisible("col", dimVisible);
        boolean isNoVisiblePageDim=setPanelDimVisible("page", dimVisible);

        if(isFloatShow()){
            return;
        }

        if (isNoVisibleRowDim && isNoVisibleColDim && isNoVisiblePageDim) {
            CommandParam commandParam = new CommandParam("eb_rptquerydesigner", "eb_reportqueryprocess", "close_designer");
            sendMsg(this.getView(), commandParam);
        }else{
            CommandParam commandParam = new CommandParam("eb_rptquerydesigner", "eb_reportqueryprocess", "show_designer");
            sendMsg(this.getView(), commandParam);
        }
    }

    /**
     *  读取显示参数 isMyShareNode
     */
    private boolean isMyShareNode() {
        Boolean isMyShareNode = ( Boolean )getFormCustomParam("isMyShareNode");
        return isMyShareNode;
    }

    /**
     * Hides each control of the panel whose dimension number maps to "0" and shows the rest; a
     * dimension absent from the map counts as visible. The panel's outer container is hidden and
     * true returned when nothing stays visible. For example, a row panel with Entity mapped to "0"
     * and Account to "1" shows only Account and returns false.
     */
    private boolean setPanelDimVisible(String panel, Map<String, String> dimVisible) {
        boolean isNoVisibleDim=false;
        List<Map<String, String>> panelDimInfo = getPointEntry(panel);
        int visibleDimCount = 0;
        for (Map<String, String> dimInfo : panelDimInfo) {
            String sign = dimInfo.get("sign");
            String number = dimInfo.get("number");
            if ("0".equals(dimVisible.get(number))) {
                getView().setVisible(false, sign);
            } else {
                visibleDimCount++;
                getView().setVisible(true, sign);
            }
        }
        if(visibleDimCount==0){
            getView().setVisible(false, getDimParentPanelKey(panel));
            isNoVisibleDim=true;
        } else {
            getView().setVisible(true, getDimParentPanelKey(panel));
        }

        return isNoVisibleDim;
    }

    /**
     * Any panel name other than row or col falls through to the page container.
     */
    private  String getDimParentPanelKey(String panel){
        if(panel.equals("row")){
            return "rowdimpanel1";
        } else if(panel.equals("col")){
            return "coldimpanel1";
        } else{
            return "pagedimpanel1";
        }
    }

    /**
     * Prefers the cached querysetting JSON over the show parameter and re-caches the one it used;
     * with neither, an empty ShareSettingDto is returned.
     */
    private ShareSettingDto getShareSetting(){
        ShareSettingDto shareSettingDto = new ShareSettingDto();
        String querysetting = getCache("querysetting");
        if(querysetting==null){
            querysetting = (String) getFormCustomParam("querysetting");
        }

        if (querysetting != null) {
            shareSettingDto = SerializationUtils.fromJsonString(querysetting, ShareSettingDto.class);
            setCache("querysetting",querysetting);
        }
        return shareSettingDto;
    }


    /**
     * Only page F7 keys get the before-F7 listener here; row and column keys are text controls
     * whose click listener is attached in onGetControl.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        List<String> clickCtrKeys = Arrays.asList("btn_addrowpart", "btn_addcolpart",
                "designer_float","designer_switchlist",
                "btn_ok", "btn_cancel");
        this.addClickListeners(clickCtrKeys.toArray(new String[]{}));

        // The key set belongs to a map freshly built or deserialized by getPointEntry, so removeIf
        // does not change the cached layout.
        Set<String> allF7Keys = getAllF7Keys();
        allF7Keys.removeIf(key -> !key.endsWith("page"));
        addF7SelectListener(this, allF7Keys.toArray(new String[0]));

        this.addF7SelectListener(this, "dataset");
        this.addTabListeners();
    }

    /**
     * Both tab strips share the same select and close handlers; the key of the event source tells
     * row from column where it matters.
     */
    private void addTabListeners() {
        Tab designer_row_tab = this.getControl("rowtabap");
        Tab designer_col_tab = this.getControl("coltabap");
        designer_row_tab.addTabSelectListener(this::designerTabSelected);
        designer_col_tab.addTabSelectListener(this::designerTabSelected);

        designer_col_tab.addTabCloseListener(this::tabClose);
        designer_row_tab.addTabCloseListener(this::tabClose);
    }

    private void designerTabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        this.switchRowColPart(tabKey);
    }

    /**
     * 獲取所有动态控件key
     */
    private Set<String> getAllF7Keys() {
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        return pointEntry.keySet();
    }

    /**
     * drop carries a drag result; closeTab closes one partition tab and then rebuilds the report
     * through btn_ok; closeTabs only stashes the ids in needCloseId, which tabClose reads when its
     * own event carries no keys.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String name = e.getEventName();
        if ("drop".equals(name)) {
            this.doDropEvent(e);
        } else if ("closeTab".equals(name)) {
            this.delRowColPart("rowtabap".equals(e.getKey()), e.getEventArgs());
            this.click(new ClickEvent(this.getControl("btn_ok")));
        } else if ("closeTabs".equals(name)) {
            List<String> keys = new ArrayList<String>(16);
            // closeTabs arguments are a JSON array of objects, and only entries with a non-null id
            // are kept, e.g. [{"id":"rowpart2"},{}] yields [rowpart2]. Nothing is cached when no
            // id is found.
            Object keys_obj = kd.epm.eb.common.utils.JSONUtils.parse(e.getEventArgs(), Object.class);
            if (keys_obj instanceof List) {
                List key_list = (List) keys_obj;
                Object id_obj;
                for (Object item : key_list) {
                    if (item instanceof Map && (id_obj = ((Map) item).get("id")) != null) {
                        keys.add(String.valueOf(id_obj));
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(keys)) {
                setCache("needCloseId", kd.epm.eb.common.ebcommon.common.json.JSONObject.toJSONString(keys));
            }
        }

    }

    /**
     * btn_ok builds and sends the template, with tips unless notShowTip is set, which
     * propertyChanged sets around its own click. Keys accepted by checkControlKey open a selector:
     * Entity and dimensions for which SysDimensionEnum.include(number, false) is false get the
     * property-aware range F7, other system dimensions the plain range F7.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_ok":
                String notShowTip = getCache("notShowTip");
                //是否提示、操作标识、是否校验、是否不校验成员值
                returnTemplateModelData(!(StringUtils.isNotEmpty(notShowTip)),
                        "refreshReport", true, false);
                break;
            case "btn_addrowpart": {
                this.addRowColPart(true);
                break;
            }
            case "btn_addcolpart": {
                this.addRowColPart(false);
                break;
            }
            case "btn_cancel":
                this.getView().close();
                break;
            default: {

                boolean doStr = ReportQueryHelper.checkControlKey(key);
                if (doStr) {
                    String dimNumByCtrlKey = getDimNumByCtrlKey(key);
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumByCtrlKey) ||
                            !SysDimensionEnum.include(dimNumByCtrlKey, false)) {

                        showMemberPropSelect(evt, dimNumByCtrlKey);

                    } else {
                        this.doDimMulSelectClick(evt);
                    }
                }
                break;
            }
        }
    }

    /**
     * Reloads the layout and values from scratch and then clicks btn_ok so the parent report
     * follows the restored settings; designer_cancel uses this to drop edits that were not
     * recalculated.
     */
    private void refreshPage() {
        this.loadPageInfo();
        this.initPageData();
        //还原未重算的数据
        click(new ClickEvent(this.getControl("btn_ok")));
    }

    /**
     * Before opening, entries of the current tab's cache that have no type are rewritten as
     * members, so the property-aware selector can tell members from properties. The selector gets
     * the per-tab cache key as its sign and calls back with the control key as action id, which
     * closedCallBack sends to fillMemberPropSelectClick.
     */
    private void showMemberPropSelect(EventObject evt, String dimNumByCtrlKey) {
        String key = ((Control) evt.getSource()).getKey();
        List<QFilter> qFilters = new ArrayList<QFilter>(16);
        qFilters.add(new QFilter("model", "=", this.getModelId()));
        addTargetDataFilter(dimNumByCtrlKey, qFilters);
        // Keys ending in _row use the current row tab; any other key uses the current column tab.
        String cacheCurTabF7Key = getCurPartF7Key(key, getCurRowColTabKey(key.endsWith("_row")));
        // 成员属性类型为空时，默认设置为成员
        String content = this.getPageCache().get(cacheCurTabF7Key);
        if (StringUtils.isNotEmpty(content)) {
            @SuppressWarnings("unchecked")
            List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils
                    .fromJsonString(content, List.class);
            for (Map<String, String> stringMap : membColl) {
                String type = stringMap.get("type");
                if (StringUtils.isEmpty(type)) {
                    stringMap.put("type", RangeF7PropertyCataEnum.Member.getIndex());
                }
            }
            setCache(cacheCurTabF7Key, SerializationUtils.toJsonString(membColl));
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(closeCallBack);
        param.setOpenProperty(true);
        param.setqFilters(qFilters);
        param.setSign(cacheCurTabF7Key);
        // View switching inside the selector is disabled for target reports.
        param.setEnableView(!isFromTargetCusReport());
        param.setQueryDecompose(true);
        param.setNeedPermCheck(true);
        FormShowParameter formShowParameter = new FormShowParameter();
        param.setShowParameter(formShowParameter);
        Long dataSetId = this.getDataSetId();
        param.setBizModelId(this.getModelCacheHelper().getBusModelByDataSet(dataSetId));
        // The view comes from targetDimView for target reports, else from the cached per-tab view,
        // else from the data set's view for the dimension.
        Long viewId = this.getDimViewId(cacheCurTabF7Key, dimNumByCtrlKey, dataSetId);
        CustomF7utils.openCustomF7Range(this.getModelId(), dimNumByCtrlKey, viewId, this.getView(),
                param);
    }

    /**
     * 是否来自经营模型的目标设定页面，进行取数
     */
    private boolean isFromTargetCusReport() {
        // True only when a targetPkId parameter is present and cache_tab is tab_dimset; many
        // defaults, filters and locks below switch on it.
        return StringUtils.isNotEmpty(getPkIdFromTargetData()) && "tab_dimset".equals(getCache("cache_tab"));
    }

    /**
     * 数据源为经营模型或共享报表时，可以编辑设置
     */
    private boolean isDataEable() {
        return this.isFromTargetCusReport() || this.getIsShareNode();
    }

    /**
     * Handles commands from the parent process page. Most operations rebuild the template and send
     * it back under their own operation key, differing in whether tips are shown and whether
     * failed checks abort. openFloatDesigner closes this view only when a template was built from
     * the designer; openFloatDesignerShare closes it regardless of the result.
     */
    @Override
    public void dealMsg(CommandParam com) {

        switch (com.getOperation()) {
            case "openFloatDesigner": {
                boolean result = returnTemplateModelData(false,
                        "openFloatDesigner", true, false);
                if (result) {
                    this.getView().close();
                }
                break;
            }
            case "openFloatDesignerShare": {
                // No checks here, so a template is built and sent even when some selections are
                // empty.
                returnTemplateModelData(false, "openFloatDesignerShare", false, false);
                this.getView().close();
                break;
            }
            case "checkExistRptTarScheme": {
                returnTemplateModelData(false, "checkExistRptTarScheme", false, false);
                break;
            }
            case "checkBeforeInterst": {
                returnTemplateModelData(true, "checkBeforeInterst", true, false);
                break;
            }
            case "checkBeforeSaveInterest": {
                returnTemplateModelData(true, "checkBeforeSaveInterest", true, false);
                break;
            }
            case "checkBeforeShare": {
                returnTemplateModelData(true, "checkBeforeShare", true, false);
                break;
            }
            case "openDesignerListPage": {
                //跳转到管理联查方案页面，前校验
                returnTemplateModelData(true, "openDesignerListPage", true, false);
                break;
            }
            case "loadReport": {
                returnTemplateModelData(false, "loadReport", true, false);
                break;
            }
            case "loadFixReport": {
                returnTemplateModelData(false, "loadFixReport", true, false);
                break;
            }
            case "updateDimPanelVisible": {
                this.updateDimPanelVisible(com);
                break;
            }
            case "designer_cancel": {
                //还原
                this.refreshPage();
                break;
            }
            case "designer_ok": {
                //重算
                returnTemplateModelData(true, "refreshReport", true, false);
                break;
            }
            case "checkBeforeSetting": {
                //检查 重算
                returnTemplateModelData(true, "checkBeforeSetting", true, false);
                break;
            }
            default:
                break;
        }
    }

    private void updateDimPanelVisible(CommandParam com) {
        List<Object> param = com.getParam();
        // The first parameter is the new share setting JSON; it replaces the cached querysetting
        // before visibility is applied again. An empty parameter list is ignored.
        if (param.size() < 1) {
            return;
        }
        String shareSettingDtoCache = (String) param.get(0);
        setCache("querysetting", shareSettingDtoCache);
        setPanelDimVisible();

    }

    /**
     * 获取缓存的模板模型，为空时提示构建报表模板并返回null
     */
    public String getCacheTemplateModel() {
        String templateModelCache = getCache("TemplateModel");
        if (!StringUtils.isEmpty(templateModelCache)) {
            return templateModelCache;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请构建报表模板。", "ReportQueryDesigner_2",
                    "epm-eb-formplugin", new Object[0]));
            return null;
        }
    }

    /**
     * Routes selector returns by action id, which is the control key. Keys accepted by
     * checkControlKey, or starting with rowdim or coldim, are handled; the Entity and non-system
     * split must match the one in click so each selector's result shape reaches the handler that
     * reads it.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (ReportQueryHelper.checkControlKey(actionId) || actionId != null && (actionId.startsWith("rowdim") || actionId.startsWith("coldim"))) {
            String dimNumByCtrlKey = getDimNumByCtrlKey(actionId);
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumByCtrlKey) || !SysDimensionEnum.include(dimNumByCtrlKey, false)) {
                this.fillMemberPropSelectClick(evt);
            } else {
                this.callBackDimMulSelectClick(evt);
            }
        }
    }

    /**
     * Converts the property-aware selector result into the standard member maps. A
     * DynamicObjectCollection keeps each row's scope, pid and type with the id taken from mid; a
     * ListSelectedRowCollection forces scope ONLY. The view id of the last row is cached for the
     * per-tab key, or the plain key for page controls, and mirrored into the parent's page cache.
     */
    private void fillMemberPropSelectClick(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            // 取消或关闭时，返回null
            return;
        }
        String actionId = evt.getActionId();
        List<Map<String, String>> list = new ArrayList<Map<String, String>>(16);
        Long viewId = 0L;
        if (evt.getReturnData() instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) returnData;
            for (DynamicObject returnDatum : rows) {
                int scope = returnDatum.getInt("scope");
                String pid = returnDatum.getString("pid");
                String type = returnDatum.getString("type");
                String number = returnDatum.getString("number");
                String name=returnDatum.getString("name");
                Map<String, String> map = new HashMap<String, String>(6);
                map.put("id", returnDatum.getString("mid"));
                map.put("scope", String.valueOf(scope));
                map.put("number", number);
                map.put("name", name);
                map.put("pid", pid);
                map.put("type", type);
                viewId = returnDatum.getLong("viewid");
                list.add(map);
            }

        } else if (evt.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    String name = rows.get(i).getDataMap().get("name").toString();
                    Map<String, String> map = new HashMap<String, String>(16);
                    map.put("id", rows.get(i).getDataMap().get("memberid").toString());
                    /* 范围固定为单一成员 */
                    map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
                    map.put("number", rows.get(i).getDataMap().get("number").toString());
                    map.put("name", name);
                    map.put("type", rows.get(i).getDataMap().get("type").toString());
                    map.put("pid", rows.get(i).getDataMap().get("pid").toString());
                    viewId = IDUtils.toLong(rows.get(i).getDataMap().get("viewid"));
                    list.add(map);

                }
            }
        }

        cacheCurPartDimViewId(actionId.endsWith("_page") ? actionId
                : getCurPartF7Key(actionId, getCurRowColTabKey(actionId.endsWith("_row"))), viewId);
        cacheViewId();
        // Page controls take only the first selection, set as a base data id; propertyChanged then
        // caches it through setSingleF7Cache.
        if (actionId.endsWith("_page")) {
            if (CollectionUtils.isNotEmpty(list)) {
                String id = list.get(0).get("id");
                this.getModel().setValue(actionId, IDUtils.toLong(id));
            }
            return;
        }

        List<String> names = new ArrayList<String>(list.size());
        for (Map<String, String> map : list) {

            // Display text appends the scope's name to the member name unless the scope is ONLY or
            // unknown, e.g. a member named A with a non-ONLY scope shows as A followed by
            // scope.getName().
            RangeEnum scope = RangeEnum.getRangeByVal(map.get("scope"));
            if (scope == null || scope.equals(RangeEnum.ONLY)) {
                names.add(map.get("name"));
            } else {
                names.add(map.get("name") + scope.getName());
            }

        }
        String nameText = String.join(",", names);
        String curPartTabKey = this.getCurRowColTabKey(actionId.endsWith("_row"));
        String cacheF7ValueKey = getCurPartF7Key(actionId, curPartTabKey);
        String oldCache = this.getCache(cacheF7ValueKey);
        // The previous selection is kept under key_old so propertyChanged can put it back if the
        // rebuild that this change triggers throws.
        this.setCache(cacheF7ValueKey + "_old", oldCache);
        this.setCache(cacheF7ValueKey, SerializationUtils.toJsonString(list));
        Object value = this.getModel().getValue(actionId);
        /* 值相同时追加空格，保证触发值变更 */
        if (value instanceof String && nameText.equals((String) value)) {
            nameText += " ";
        }
        this.getModel().setValue(actionId, nameText);
    }

    /**
     * For ebf7 fields the cache is synced and, unless the change came from a data set switch or a
     * drag, btn_ok is clicked without tips to rebuild the report. If that rebuild throws
     * KDBizException for a row or column field, the selection saved under _old is restored before
     * rethrowing. A data set change resets view caches, reloads all dimensions from the new data
     * set, stores the user's choice and rebuilds the report.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.startsWith("ebf7_")) {
            // changeByDataSet is read before the click; returnTemplateModelData clears it whenever
            // it runs, so only the first change after a data set switch is skipped.
            String cache = this.getCache("changeByDataSet");
            this.setSingleF7Cache(e);
            //重算
            if (StringUtils.isEmpty(cache)) {
                try {
                    // notShowTip makes btn_ok build without tips; it is cleared after the click.
                    this.setCache("notShowTip", "1");
                    String drop = this.getPageCache().get("drop");
                    if (StringUtils.isEmpty(drop)) {
                        this.click(new ClickEvent(this.getControl("btn_ok")));
                    }
                    this.clearCache("notShowTip");
                } catch (KDBizException exception) {
                    // Only row and column fields have an _old copy; page fields are not restored
                    // here.
                    String name = e.getProperty().getName();
                    if (name.endsWith("row") || name.endsWith("col")) {
                        String row = this.getCurRowColTabKey(name.endsWith("row"));
                        String curPartF7Key = getCurPartF7Key(name, row);
                        String oldCahe = this.getCache(curPartF7Key + "_old");
                        this.setCache(curPartF7Key, oldCahe);
                        this.clearCache(curPartF7Key + "_old");
                    }
                    throw exception;

                }

            }

        } else if ("dataset".equals(key)) {
            // A cleared data set is rejected with KDBizException.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择数据集。",
                        "ReportQueryDesigner_20", "epm-eb-formplugin", new Object[0]));
            }
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // Reference comparison: only the identical object counts as unchanged.
            if (newValue == oldValue) {
                log.info("value no change ");
                return;
            }
            // Every cached view id (keys ending in viewId) is dropped, since views belong to the
            // previous data set.
            this.clearCache(null, "viewId");
            this.setCache("changeByDataSet", "1");
            // Both this page and the parent cache the new id. getDataSetId reads the page cache
            // first, and partition keys are cached per data set id, so from here on the new data
            // set's partition entries are used.
            this.setCache("dataset", ((DynamicObject) newValue).getString("id"));
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.getPageCache().put("dataset", ((DynamicObject) newValue).getString("id"));
            }
            this.loadDatasetDimData();
            this.initPageData();
            // isDatasetChange makes the next returnTemplateModelData send datasetChange instead of
            // the operation key, once.
            this.setCache("isDatasetChange", "true");
            // 保存当前所选的数据集情况
            UserSelectUtils.saveUserSelectDataSetId(this.getView().getParentView(), getModelId(), ((DynamicObject) newValue).getLong("id"));
            this.click(new ClickEvent(this.getControl("btn_ok")));
        }
    }

    /**
     * 数据集变更前清空行列页签
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Runs before the value changes, so the partition tab lists are still read under the old
        // data set id when both sides are cleared.
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (newValue == oldValue) {
                log.info("value no change ");
                return;
            }
            this.clearRowColPart(false);
            this.clearRowColPart(true);
        }
    }

    /**
     * For a page field the chosen base data object becomes the single-member map cached under the
     * field key, and clearing the field removes that cache. For a row or column field only
     * emptying matters: the current tab's cache is removed, since selections are cached by the
     * selector callbacks.
     */
    private void setSingleF7Cache(PropertyChangedArgs e) {
        String ctrlKey = e.getProperty().getName();
        if (ctrlKey.endsWith("page")) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                this.clearCache(ctrlKey);
                return;
            }

            Map<String, String> map = new LinkedHashMap<String, String>(16);
            map.put("id", newValue.getString("id"));
            map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
            map.put("number", newValue.getString("number"));
            map.put("name", newValue.getString("name"));
            map.put("pid", "");
            setCache(ctrlKey, SerializationUtils.toJsonString(map));
        } else if (ctrlKey.endsWith("row") || ctrlKey.endsWith("col")) {
            String value = this.getModel().getDataEntity().getString(ctrlKey);
            String curRowColTabKey = this.getCurRowColTabKey(ctrlKey.endsWith("row"));
            if (StringUtils.isEmpty(value)) {
                this.clearCache(getCurPartF7Key(ctrlKey, curRowColTabKey));
            }
        }
    }

    /**
     * Handles the plain range selector for system dimensions. Both result shapes become member
     * maps, the list shape forcing scope ONLY. Page keys take the first id as the field value; row
     * and column keys cache the last row's view id for the current tab, mirror view ids to the
     * parent, and pass the maps to analyseRange for display and caching.
     */
    private void callBackDimMulSelectClick(ClosedCallBackEvent evt) {

        String actionId = evt.getActionId();
        if (evt.getReturnData() == null) {
            return;
        }
        Long viewId = 0L;
        if (ReportQueryHelper.checkControlKey(actionId) || actionId != null && actionId.startsWith("ebf7_")) {
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<Map<String, String>>(16);
            if (evt.getReturnData() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) evt.getReturnData();
                if (rows != null) {
                    for (int i = 0; i < rows.size(); i++) {
                        Map<String, String> map = new HashMap<String, String>(16);

                        map.put("id", ((DynamicObject) rows.get(i)).getString("memberid"));
                        map.put("scope", ((DynamicObject) rows.get(i)).getString("scope"));
                        map.put("number", ((DynamicObject) rows.get(i)).getString("number"));
                        map.put("name", ((DynamicObject) rows.get(i)).getString("name"));
                        map.put("pid", ((DynamicObject) rows.get(i)).getString("pid"));
                        this.buildMultiSelectF7ReturnValue(sb, ((DynamicObject) rows.get(i)).getString("name"), rows.size(), i);
                        viewId = ((DynamicObject) rows.get(i)).getLong("viewid");
                        list.add(map);
                    }
                }
            } else if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
                if (rows != null) {
                    for (int i = 0; i < rows.size(); i++) {
                        String name = rows.get(i).getDataMap().get("name").toString();
                        Map<String, String> map = new HashMap<String, String>(16);
                        map.put("id", rows.get(i).getDataMap().get("memberid").toString());
                        map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
                        map.put("number", rows.get(i).getDataMap().get("number").toString());
                        map.put("name", name);
                        map.put("pid", rows.get(i).getDataMap().get("pid").toString());
                        this.buildMultiSelectF7ReturnValue(sb, name, rows.size(), i);
                        viewId = IDUtils.toLong(rows.get(i).getDataMap().get("viewid"));
                        list.add(map);
                    }
                }
            }

            // Page keys cache the view id under the plain key, not a per-tab key, since page
            // controls have no partitions.
            if (actionId.endsWith("_page")) {
                cacheCurPartDimViewId(actionId, viewId);
                if (CollectionUtils.isNotEmpty(list)) {
                    String id = list.get(0).get("id");
                    this.getModel().setValue(actionId, IDUtils.toLong(id));
                }
                return;
            }

            String cacheCurTabF7Key = this.getCurPartF7Key(actionId,
                    getCurRowColTabKey(actionId.endsWith("_row")));
            cacheCurPartDimViewId(cacheCurTabF7Key, viewId);
            this.cacheViewId();
            this.analyseRange(actionId, list,viewId);

        }

    }


    /**
     * Copies every page cache entry whose key ends in viewId to the parent's page cache, so the
     * parent sees the views chosen here. Nothing is copied when no such entry exists or there is
     * no parent view.
     */
    private void cacheViewId() {
        Map<String, String> cacheMap = new HashMap(16);
        Map<String, String> all = this.getPageCache().getAll();
        all.forEach((k, v) -> {
            if (k.endsWith("viewId")) {
                cacheMap.put(k, v);
            }
        });
        IFormView parentView = null;
        if (cacheMap.size() > 0 && (parentView = this.getView().getParentView()) != null) {
            parentView.getPageCache().put(cacheMap);
        }


    }


    /**
     * Removes page cache entries by key pattern: with both arguments a key must match prefix and
     * suffix, with one argument that one alone, and with neither nothing is removed. For example,
     * (null, "viewId") drops keys such as ebf7_x_row_rowpart1viewId.
     */
    protected void clearCache(String start, String end) {
        Set<String> set = this.getPageCache().getAll().keySet();
        List<String> list = null;
        if (StringUtils.isNotEmpty(start) && StringUtils.isNotEmpty(end)) {
            list = set.stream().filter(e -> e.startsWith(start) && e.endsWith(end)).collect(Collectors.toList());
        } else if (StringUtils.isNotEmpty(start)) {
            list = set.stream().filter(e -> e.startsWith(start)).collect(Collectors.toList());
        } else if (StringUtils.isNotEmpty(end)) {
            list = set.stream().filter(e -> e.endsWith(end)).collect(Collectors.toList());
        }
        if (list != null && list.size() > 0) {
            this.getPageCache().batchRemove(list);
        }
    }

    /**
     * Appends a comma after every value but the last: names A, B, C at indexes 0 to 2 with size 3
     * produce A,B,C.
     */
    private void buildMultiSelectF7ReturnValue(StringBuilder stringBuilder, String addValue, int size, int index) {
        if (index == size - 1) {
            stringBuilder.append(addValue);
        } else {
            stringBuilder.append(addValue).append(",");
        }
    }

    /**
     * 根据返回属性Map重新构建List<Map<String,String>>>
     *
     * @param list            List
     * @param curNumberCtrlId 维度控件ID
     * @param pViewId         视图ID
     * @return List
     */
    private List<Map<String, String>> getMultiSelectF7ReturnValue(List<Map<String, String>> list, String curNumberCtrlId, Long pViewId) {
        List<Map<String, String>> listNew = new ArrayList(16);
        // A key that maps to no dimension yields an empty list, so nothing is displayed or cached
        // for it.
        String number = this.getDimNumByCtrlKey(curNumberCtrlId);

        if (StringUtils.isEmpty(number)) {
            return listNew;
        }

        for (Map<String, String> tempMap : list) {
            // Each selection is re-read from the model cache by number under the given view, so
            // id, number, name and parent id come from the cache and only the scope comes from the
            // selection. The number must exist under that view.
            Member member = ModelCacheServiceHelper.getMember(getModelCacheHelper().getModelobj(), number, pViewId, tempMap.get("number"));

            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put("id", member.getId().toString());
            memberMap.put("scope", tempMap.get("scope"));
            memberMap.put("number", member.getNumber());
            memberMap.put("name", member.getName());
            memberMap.put("pid", member.getParentId().toString());

            listNew.add(memberMap);
        }

        return listNew;

    }

    /**
     * Returns the view id cached for the key, or 0 when none is cached.
     */
    private long getMulSelViewId(String curNumberCtrlId) {
        long pViewId = 0;
        String sPViewId = this.getCache(curNumberCtrlId + "viewId");
        if (!StringUtils.isEmpty(sPViewId)) {
            pViewId = Long.parseLong(sPViewId);
        }
        return pViewId;
    }


    /**
     * 获取F7控件key
     *
     * @param e BeforeF7SelectEvent
     * @return key
     */
    protected String getBeforeF7Key(BeforeF7SelectEvent e) {
        return e.getProperty().getName();
    }

    /**
     * 维度选择控件的过滤
     *
     * @param e BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The property name is the control key; it is looked up as a dimension first, and the data
        // set picker is handled at the end.
        String key = getBeforeF7Key(e);

        String dimNumber = getDimNumByCtrlKey(key);
        if (StringUtils.isNotEmpty(dimNumber)) {

            Long modelId = getModelId();
            // A single-select member selector for the dimension, returning ListSelectedRow rows,
            // and scoped below by data set, business model and view.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());

            Long dataSetId = getDataSetId();
            f7Param.setDatasetId(dataSetId);
            //业务模型
            Long biz = ReportQueryHelper.getDataModelByDataSetId(dataSetId);
            f7Param.setBusModelId(biz);

            // Page keys have no partition, so the plain key is the sign for the cached view id.
            Long viewId = getDimViewId(key, dimNumber, dataSetId);
            f7Param.setViewId(viewId);

            //目标主体设计 生成目标报表 里的控件视图 不创建
            f7Param.setEnableView(!isFromTargetCusReport());

            List<QFilter> qFilterList = new ArrayList(10);
            if ("Entity".equals(dimNumber)) {/*主体维度不显示抵销实体*/
                qFilterList.add(new QFilter("isoffsetentry", "=", Boolean.valueOf(false)));
            }

            // The previously chosen member is preselected from the id in the page key's cached
            // map.
            String cache = getCache(key);
            // 重新打开需要显示的数据
            if (StringUtils.isNotEmpty(cache)) {
                Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(cache, Map.class);
                f7Param.setSelectIds(Collections.singleton(IDUtils.toLong(map.get("id"))));
            }

            // Target reports also limit the choice to members below the mapped long numbers.
            addTargetDataFilter(dimNumber, qFilterList);

            f7Param.addCustomFilter(qFilterList);

            f7Param.setHideDecompose(false);

            // Opens the member selector with a callback whose action id is this control key, so
            // closedCallBack can route the result.
            NewF7Utils.openF7(e, f7Param, new CloseCallBack(this, key));
        }

        //for dataset
        setListShowFilter(e);
        // The data set picker only lists data sets of this model.
        if ("dataset".equals(key)) {
            e.getCustomQFilters().add(new QFilter("model", "=", getModelId()));
        }

    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        return getDimNumByCtrlKey(controlKey);
    }

    /**
     * Runs only when customdimfielter is cached. The list is limited to the numbers listed for the
     * entry whose key matches, ignoring case, the dimension number stored in allPoint for this F7
     * key. allPoint is read directly from the page cache here, so it must already be cached.
     */
    private void setListShowFilter(BeforeF7SelectEvent e) {
        if (StringUtils.isEmpty(this.getCache("customdimfielter"))) {
            return;
        }
        String f7Kkey = e.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        Map<String, Map<String, String>> allMap = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(this.getCache("allPoint"),
                Map.class);

        Map<String, List<String>> customMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(this.getCache("customdimfielter"),
                Map.class);

        if (allMap.containsKey(f7Kkey)) {
            String f7Entity = allMap.get(f7Kkey).get("number");

            for (Map.Entry<String, List<String>> entity : customMap.entrySet()) {
                if (entity.getKey().equalsIgnoreCase(f7Entity)) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in",
                            entity.getValue()));
                    break;
                }
            }
        }

    }

    /**
     * 批量维度成员选择
     *
     * @param evt 事件
     */
    private void doDimMulSelectClick(EventObject evt) {
        // Uses the raw control key; a key that maps to no dimension opens nothing.
        String key = ((Control) evt.getSource()).getKey();
        String number = this.getDimNumByCtrlKey(key);
        if (StringUtils.isEmpty(number)) {
            return;
        }
        Long modelId = this.getModelId();
        Long dataSetId = getDataSetId();
        Long bizModel = this.getModelCacheHelper().getBusModelByDataSet(dataSetId);


        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        addTargetDataFilter(number, qFilters);

        String curRowColTabKey = getCurRowColTabKey(key.contains("row"));
        // Same form as getCurPartF7Key; the row tab is used when the key contains row anywhere.
        String cacheCurTabF7Key = key + "_" + curRowColTabKey;
        long viewId = getDimViewId(cacheCurTabF7Key, number, dataSetId);
        // 重新打开时，如果前端删除了成员，但是cache中仍然有缓存，则点击重新打开会显示一直被删除的数据，需要清除cache
        String value = this.getModel().getDataEntity().getString(key);
        if (StringUtils.isEmpty(value)) {
            this.getView().getPageCache().remove(cacheCurTabF7Key);
        }

        RangeF7Param param = new RangeF7Param();
        param.setBizModelId(bizModel);
        param.setDatasetId(dataSetId);
        param.setCloseCallBack(new CloseCallBack(this, key));
        param.setqFilters(qFilters);

        // The per-tab key is passed as sign, the same key under which the selection is cached and
        // read back.
        param.setSign(cacheCurTabF7Key);

        //目标主体设计 生成目标报表 里的控件视图 不创建
        param.setEnableView(!isFromTargetCusReport());

        param.setNeedPermCheck(true);

        param.setQueryDecompose(true);

        CustomF7utils.openCustomF7Range(modelId, number, viewId, this.getView(), param);
    }

    /**
     * For target reports, narrows a selector to members below the long numbers cached under
     * cache_tar_ plus the dimension number. Each long number becomes a like filter with a trailing
     * %, all ORed, e.g. [X, Y] gives longnumber like X% or like Y%. Nothing is added outside
     * target reports or when the cache is empty.
     */
    private void addTargetDataFilter(String number, List<QFilter> qFilters) {
        // 目标主体报表
        if (isFromTargetCusReport()) {
            String tarCacheKey = "cache_tar_" + number;
            String tarCache = getCache(tarCacheKey);
            if (StringUtils.isNotEmpty(tarCache)) {
                List<String> longNumbers = (List<String>) SerializationUtils.fromJsonString(tarCache, List.class);
                if (CollectionUtils.isNotEmpty(longNumbers)) {
                    QFilter qFilter = new QFilter("longnumber", "like", longNumbers.get(0) + "%");
                    if (longNumbers.size() > 1) {
                        for (int i = 1; i < longNumbers.size(); i++) {
                            qFilter.or(new QFilter("longnumber", "like", longNumbers.get(i) + "%"));
                        }
                    }
                    qFilters.add(qFilter);
                }
            }
        }
    }

    /**
     * 获取当前维度视图
     *
     * @param sign      key
     * @param dimNumber 维度编码
     * @param dataSetId 数据集ID
     * @return 视图ID
     */
    protected long getDimViewId(String sign, String dimNumber, long dataSetId) {
        //目标主体报表
        if (isFromTargetCusReport()) {
            // Target reports first use targetDimView, written by initDefaultPanelDims and keyed by
            // dimension id as a string; a hit returns at once.
            String targetDimView = getPageCache().get("targetDimView");
            if (targetDimView != null) {
                Map<String, Long> targetView = (Map<String, Long>) SerializationUtils.fromJsonString(targetDimView, Map.class);
                Dimension dimension = getModelCacheHelper().getDimension(dimNumber);
                if (dimension != null && targetView.containsKey(dimension.getId() + "")) {
                    return targetView.get(dimension.getId() + "");
                }
            }
        }


        // Then the view cached for the sign; 0 means none and falls back to the data set's view
        // for the dimension, else stays 0.
        long viewId = 0L;
        if (sign != null && getPageCache().get(sign + "viewId") != null) {
            viewId = Long.parseLong(this.getPageCache().get(sign + "viewId"));
        }
        //获得视图
        if (viewId == 0L) {
            Map<String, Long> viewGroupViewsByDataSet = getModelCacheHelper().getViewsByDataSet(dataSetId);
            if (viewGroupViewsByDataSet.containsKey(dimNumber)) {
                viewId = viewGroupViewsByDataSet.get(dimNumber);
            }
        }
        return viewId;
    }

    /**
     * 处理拖拽事件
     *
     * @param e 自定义事件
     */
    private void doDropEvent(CustomEventArgs e) {
        // The event arguments name the drop target first and the dragged control second.
        String eventArgs = e.getEventArgs();

        String[] msg = translateMessage(eventArgs);//一个是目标框 一个是拖的维度
        String target = msg[0];
        String source = msg[1];

        // Only drags of dimension controls are handled; other drops are ignored.
        if (ReportQueryHelper.checkControlKey(source)) {

            interChange(target, source);
            this.getModel().getDataEntity();

            //更新所有维点位值
            bindCtrlMapping();

            // drop stops propertyChanged from clicking btn_ok for each field that initPageData
            // sets; a single click follows and the flag is removed afterwards.
            getPageCache().put("drop", "1");
            this.initPageData();
            click(new ClickEvent(this.getControl("btn_ok")));

            getPageCache().remove("drop");

        }
    }

    /**
     * 切换数据
     *
     * @param target 目标面板或目标维度控件
     * @param source 被拖动的维度控件
     */
    private void interChange(String target, String source) {
        // Moves a dimension within or between panels by rewriting the layout map and copying
        // selections. Within a panel only the order changes. Into the page panel the first
        // selected member of the current tab is kept; from the page panel into rows or columns the
        // page member is copied to every partition; between rows and columns the current tab's
        // list is copied to every partition of the other side.
        String sourcePanel = "";
        Map<String, Map<String, String>> dimMap = getPointEntry();

        if (dimMap.containsKey(source)) {
            sourcePanel = dimMap.get(source).get("panel");
        }
        long dataSetId = getDataSetId();
        // 目标为维度控件时取其所在面板
        boolean targetIsF7Control = target.startsWith("ebf7");
        String targetControl = targetIsF7Control ? target : null;
        // A target control key is replaced by its panel, so dropping onto a row control means
        // dropping into rowdimpanel1 before that control.
        target = targetIsF7Control ? dimMap.get(target).get("panel") : target;

        // 目标布局是否为空
        if (!StringUtils.isEmpty(sourcePanel) && !StringUtils.isEmpty(target)) {

            // The owner comes from the source key's suffix (pagedimpanel, rowdimpanel or
            // coldimpanel), while sourcePanel is the outer ...1 container stored in allPoint; the
            // branches below compare each against its own form.
            String sourceOwner = getParentPanel(source);

            if (sourcePanel.equals(target)) {
                // 同一面板内拖动，仅调整顺序
                // 获取原有F7键值内容
                Map<String, String> sourceF7Key = dimMap.get(source);
                Map<String, Map<String, String>> newDimMap = new LinkedHashMap(16);
                // Dropping on the panel itself re-puts the entry, which keeps its LinkedHashMap
                // position. Dropping on a control rebuilds the map with the source just before
                // that control, e.g. order A, B, C with B dropped on A gives B, A, C.
                if (targetControl == null) {
                    dimMap.put(source, sourceF7Key);
                } else {
                    dimMap.forEach((dim, dimInfo) -> {
                        if (targetControl.equals(dim)) {
                            newDimMap.put(source, sourceF7Key);
                        }
                        if (!dim.equals(source)) {
                            newDimMap.put(dim, dimInfo);
                        }

                    });
                    dimMap.clear();
                    dimMap.putAll(newDimMap);
                }
            } else {

                /**
                 * 控件移动到<br>
                 * 1、页面中<br>
                 * 2、行中<br>
                 * 3、列中*/
                if ("pagedimpanel1".equals(target)) {
                    /* 交换到页面上，考虑更新
                     * 1、原有key上的值
                     * 2、rowPart、colPart的dimViewId值*/
                    String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(source);
                    // 布局后更新的字段
                    String f7Key = baseF7Key + "_page";

                    // 维度mapping更新逻辑
                    updataDimMap(f7Key, source, target, dimMap, targetControl);

                    // 缓存当前缓存key
                    String sourceCacheF7Key = source + "_" + getCurRowColTabKey("rowdimpanel1".equals(sourcePanel));
                    // The source's selection is read from its current tab only; the other
                    // partitions' caches for it are removed by updateRowColPartAfterMoveOut below.
                    String dimIdStr = getCache(sourceCacheF7Key);
                    if (!StringUtils.isEmpty(dimIdStr)) {
                        // 拖动到page的控件，都是单次过滤字段，且内容被缓存
                        long sourceDimViewId = getDimViewId(sourceCacheF7Key, getDimNumByCtrlKey(f7Key), dataSetId);

                        List<Map<String, String>> curDimMap = (List<Map<String, String>>) SerializationUtils.fromJsonString(dimIdStr,
                                List.class);
                        // 只缓存第1个缓存的值
                        if (curDimMap.size() > 0) {
                            // Only the first member is kept, stored as a single map rather than a
                            // list, the shape page controls use.
                            setCache(f7Key, SerializationUtils.toJsonString(curDimMap.get(0)));
                            cacheCurPartDimViewId(f7Key, sourceDimViewId);
                        }
                    }

                    // 移动完成后更新行、列 表单控件
                    updateRowColPartAfterMoveOut(source);


                } else if ("pagedimpanel".equals(sourceOwner)
                        && ("rowdimpanel1".equals(target) || "coldimpanel1".equals(target))) {
                    // ================================移动到row/col===========================
                    /* 从page移动到了row/col， 虽然rowPart和colPart有多个，但是从page的角度看，只有一个字段
                     * 1、更新key的值
                     * 2、页面上所有的rowPart、colPart动态更新*/

                    String suffix = "rowdimpanel1".equals(target) ? "row" : "col";
                    // The new key is the source's prefix with the target side's suffix.
                    String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(source);
                    // 布局后更新的字段
                    String f7Key = baseF7Key + "_" + suffix;

                    // 维度mapping更新逻辑
                    updataDimMap(f7Key, source, target, dimMap, targetControl);

                    // The page selection is a single map; it is wrapped in a one-element list and
                    // written to every partition of the target side together with the page
                    // control's view id.
                    if (getCache(source) != null) {
                        Map<String, String> curDimMap = (Map<String, String>) SerializationUtils.fromJsonString(getCache(source),
                                Map.class);
                        if (curDimMap != null) {
                            long dimViewId = getDimViewId(source, getDimNumByCtrlKey(f7Key), dataSetId);

                            List<Map<String, String>> list = new ArrayList<>(10);
                            list.add(curDimMap);
                            // The partition keys of the target side, e.g. rowpart1 and rowpart2,
                            // each receive the copied selection.
                            List<String> tabKeys = getRowColPartTabKeys("rowdimpanel1".equals(target));
                            for (String tabKey : tabKeys) {
                                String cutPartF7Key = getCurPartF7Key(f7Key, tabKey);

                                setCache(cutPartF7Key, SerializationUtils.toJsonString(list));
                                cacheCurPartDimViewId(cutPartF7Key, dimViewId);
                            }
                        }

                    }
                    //交换后需要把PAGE区的缓存删除。
                    clearCache(source);
                    // The page control's own cache and view id are removed because the key no
                    // longer exists in the layout.
                    clearCurPartDimViewId(source);

                    // 移动完成后更新行、列 表单控件
                    updateRowColPartAfterMoveIn(f7Key);

                } else if ("rowdimpanel".equals(sourceOwner) && "coldimpanel1".equals(target)
                        || "coldimpanel".equals(sourceOwner) && "rowdimpanel1".equals(target)) {
                    // =================row/col交换====================
                    String suffix = "rowdimpanel1".equals(target) ? "row" : "col";
                    // The new key is the source's prefix with the other side's suffix.
                    String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(source);
                    // 布局后更新的字段
                    String f7Key = baseF7Key + "_" + suffix;
                    // 维度mapping更新逻辑
                    updataDimMap(f7Key, source, target, dimMap, targetControl);

                    // 以当前页签缓存的字段为准
                    String sourceCacheF7Key = getCurPartF7Key(source, getCurRowColTabKey("rowdimpanel".equals(sourceOwner)));
                    // The current tab's JSON list is copied unchanged to every partition of the
                    // target side, with the view id of the source's current tab.
                    String dimsStr = getCache(sourceCacheF7Key);
                    if (!StringUtils.isEmpty(dimsStr)) {
                        List<String> tabKeys = getRowColPartTabKeys("rowdimpanel1".equals(target));
                        long sourceDimViewId = getDimViewId(sourceCacheF7Key, getDimNumByCtrlKey(f7Key), dataSetId);
                        for (String tabKey : tabKeys) {
                            String cutPartF7Key = getCurPartF7Key(f7Key, tabKey);
                            setCache(cutPartF7Key, dimsStr);
                            cacheCurPartDimViewId(cutPartF7Key, sourceDimViewId);
                        }
                    }
                    updateRowColPartAfterSwitch(f7Key, source);

                }
            }
        }
        // The rearranged map replaces allPoint and the prefix mapping, then the per-panel field
        // lists are recomputed from the new suffixes.
        setAllDimCtrlCache(dimMap);
        setAllDimCache(dimMap);
    }

    /**
     * 设置 所有维度控件映射
     *
     * @param ctlsMap 控件key为键，维度信息为值
     */
    private void setAllDimCtrlCache(Map<String, Map<String, String>> ctlsMap) {
        // Written to the page cache directly, so getPointEntry returns the new layout on the next
        // call.
        getPageCache().put("allPoint", SerializationUtils.toJsonString(ctlsMap));
        setBaseF7Mapping(ctlsMap);
    }

    /**
     * 保存基础维度控件key与实际控件key的映射
     *
     * @param allDimMap 控件key为键，维度信息为值
     */
    private void setBaseF7Mapping(Map<String, Map<String, String>> allDimMap) {
        Map<String, String> allDimCtrlMap = new LinkedHashMap<>(16);
        Set<String> f7CtrlSet = allDimMap.keySet();
        for (String f7Ctrl : f7CtrlSet) {
            // Keyed by prefix, so the row, col and page variants of one dimension share one entry
            // holding its current key.
            String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(f7Ctrl);
            allDimCtrlMap.put(baseF7Key, f7Ctrl);
        }
        this.setCache("f7_basemapping_cache", SerializationUtils.toJsonString(allDimCtrlMap));
    }

    /**
     * The entry is inserted under the new key first and the old key removed afterwards; the info
     * map is the same object, so its panel and sign are already updated.
     */
    private void updataDimMap(String f7Key, String sourceF7, String target, Map<String, Map<String, String>> dimMap,
                              String targetControl) {
        addDimMap(f7Key, sourceF7, target, dimMap, targetControl);
        dimMap.remove(sourceF7);
    }

    /**
     * Changes the source entry's panel and sign in place, then puts it under the new key at the
     * end of the map or just before targetControl. When a target control is given, the old key
     * stays in the rebuilt map until updataDimMap removes it.
     */
    private void addDimMap(String f7Key, String sourceF7, String target, Map<String, Map<String, String>> dimMap,
                           String targetControl) {
        Map<String, String> map = dimMap.get(sourceF7);
        map.put("panel", target);
        map.put("sign", f7Key);

        if (targetControl == null) {
            dimMap.put(f7Key, map);
        } else {
            // 插入到目标控件之前
            Map<String, Map<String, String>> newDimMap = new LinkedHashMap(16);
            dimMap.forEach((dim, dimInfo) -> {
                if (targetControl.equals(dim)) {
                    newDimMap.put(f7Key, map);
                }
                newDimMap.put(dim, dimInfo);
            });
            dimMap.clear();
            dimMap.putAll(newDimMap);
        }
    }

    /**
     * Maps a key's suffix to the inner panel name without the trailing 1; an empty source or any
     * other suffix gives an empty string.
     */
    private String getParentPanel(String source) {
        String result = "";
        if (StringUtils.isEmpty(source)) {
            return result;
        }

        String suffix = ReportQueryHelper.getCtrlKeySuffix(source);
        if (suffix.equalsIgnoreCase("page")) {
            result = "pagedimpanel";
        } else if (suffix.equalsIgnoreCase("row")) {
            result = "rowdimpanel";
        } else if (suffix.equalsIgnoreCase("col")) {
            result = "coldimpanel";
        }
        return result;

    }

    /**
     * Parses the drop argument by stripping the outer brackets and then the first and last
     * character of each comma-separated item, e.g. ["a","b"] gives a and b.
     */
    private String[] translateMessage(String s) {
        s = s.substring(1, s.length() - 1);
        String[] msg = s.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    /**
     * 加载数据集维度数据
     */
    protected void loadDatasetDimData() {
        // Defaults come from the user's saved query scheme or from target data; see
        // initDefaultPanelDims.
        Long modelId = getModelId();
        Long datasetId = getDataSetId();

        Map<String, List<DynamicObject>> dataSetDimDysMap = getDataSetDimDysMap(modelId, datasetId);
        initDefaultPanelDims(dataSetDimDysMap, modelId, datasetId);
    }

    /*加载行、列、页面维度面板*/
    private void loadDimPanelData() {
        // One area per panel, built from the cached layout in allPoint order, so control order on
        // screen follows that order.
        Page page = new Page();

        buildUpdateAreaPanel(getPointEntry("row"), page, "rowdimpanel");
        buildUpdateAreaPanel(getPointEntry("col"), page, "coldimpanel");
        buildUpdateAreaPanel(getPointEntry("page"), page, "pagedimpanel");
        // The page is stored through setPage before it is rendered; drag settings are applied
        // last, to the controls of the rendered elements.
        this.setPage(this.getView(), page);

        page.updatePage(this.getView());
        allDrag(this.getView(), page);

    }


    /**
     * 更新页面上拖动框区域布局
     *
     * @param pageDimList 维度数据
     * @param page        page
     * @param areaPanel   区域面板
     */
    public void buildUpdateAreaPanel(List<Map<String, String>> pageDimList, Page page, String areaPanel) {
        // Builds one area of dimension elements, all with the same size, font, left alignment and
        // vertical label.
        Area area = new Area(areaPanel);
        Style sl = getStyle();
        Element f7;
        for (Map<String, String> dimInfo : pageDimList) {
            if (dimInfo != null) {
                String number = dimInfo.get("number");

                Dimension dimension = this.getModelCacheHelper().getDimension(number);
                // The name comes from the model cache, falling back to the name stored in the
                // layout.
                String name = dimension != null ? dimension.getName() : dimInfo.get("name");
                String sign = dimInfo.get("sign");
                // Page panels use base data edits shown by name, holding one member; row and
                // column panels use text edits that carry the dimension number.
                if ("pagedimpanel".equals(areaPanel) || "listpagedimpanel".equals(areaPanel)) {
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
                f7.setWidth(new LocaleString("220px"));
                f7.setFontSize(12);
                f7.setFieldTextAlign("left");
                f7.setLabelDirection("v");

                area.addElement(f7);
            }

        }
        page.addArea(area);

    }

    /**
     * Shared margin for every dimension control: 12px top, 10px left, 0 right and bottom.
     */
    private Style getStyle() {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("12px");
        mg.setBottom("0");
        mg.setRight("0");
        mg.setLeft("10px");
        sl.setMargin(mg);
        return sl;
    }

    /**
     * Writes cached selections into the model: row and column fields show the current tab's names,
     * page fields get the cached member id or an empty value when nothing is cached.
     */
    private void loadPartitionData() {

        List<Map<String, String>> pageDimList = getPointEntry("page");

        //刷新行维度
        initRowColDimData(true);
        //列维度
        initRowColDimData(false);

        //刷新页面维度
        for (Map<String, String> dimInfo : pageDimList) {
            String sign = dimInfo.get("sign");
            String cache = getCache(sign);
            if (StringUtils.isEmpty(cache)) {
                this.getModel().setValue(sign, "");
                continue;
            }

            Map<String, Object> map = (Map) SerializationUtils.fromJsonString(cache, Map.class);
            this.getModel().setValue(sign, IDUtils.toLong(map.get("id")));
        }

        this.getView().updateView("pagedimpanel");

    }

    /**
     * 初始化行列维度信息
     *
     * @param isRow true-行维度；false-列维度
     */
    private void initRowColDimData(boolean isRow) {
        // Fills the fields of one side from the cache of its current tab, then refreshes that
        // panel.
        Tab tab = this.getControl(isRow ? "rowtabap" : "coltabap");
        String currentTab = tab.getCurrentTab();      // 当前tab页签
        // With no current tab the fields keep their values and only the panel is refreshed.
        if (null != currentTab) {
            List<String> curPartF7Keys = getCurPartF7Keys(currentTab);

            for (String curPartF7Key : curPartF7Keys) {
                String cache = getCache(curPartF7Key);
                // Removing the tab suffix gives the field key, e.g. ebf7_x_row_rowpart1 becomes
                // ebf7_x_row.
                String f7Key = curPartF7Key.replace("_" + currentTab, "");

                if (null == cache || !StringUtils.isNotEmpty(cache)) {
                    //清空当前区域
                    this.getModel().setValue(f7Key, "");
                    continue;
                }
                List<Map<String, String>> list = (List) SerializationUtils.fromJsonString(cache, List.class);
                List<String> names = new ArrayList<>(list.size());
                for (Map<String, String> map : list) {
                    // Scope names are appended the same way as in the selector callbacks, so the
                    // field text matches what the user chose.
                    RangeEnum scope = RangeEnum.getRangeByVal(String.valueOf(map.get("scope")));
                    if (null != scope && scope != RangeEnum.ONLY) {
                        names.add(map.get("name") + scope.getName());
                    } else {
                        names.add(map.get("name"));
                    }
                }
                this.getModel().setValue(f7Key, String.join(",", names));
            }
        }


        this.getView().updateView(isRow ? "rowdimpanel" : "coldimpanel");
    }

    /**
     * 返回设计区模型数据
     *
     * @param isNeedShowTips
     * @param operationKey
     * @param isCheck        是否进行检验
     */
    private boolean returnTemplateModelData(boolean isNeedShowTips, String operationKey, boolean isCheck, boolean noCheckMemberValue) {

        // Cleared here so later selector edits trigger a rebuild again after a data set switch.
        this.clearCache("changeByDataSet");
        ITemplateModel templateModel = null;
        // 进入当前页面的区分标识（主要是区分是从数据集还是从数据集列表的我关注）
        String tab = getCache("cache_tab");
        // Templates are built only when the page was entered from tab_dimset or tab_myinterest;
        // the tab must exist in the cache or the parameters, since it is compared without a null
        // check.
        if (null == tab) {
            tab = (String) getFormCustomParam("cache_tab");
        }
        if (tab.equalsIgnoreCase("tab_dimset") || tab.equalsIgnoreCase("tab_myinterest")) {

            Long dataSetId = getDataSetId();
            templateModel = createTemplateModel(dataSetId, isNeedShowTips, isCheck, noCheckMemberValue);
        }
        // When no template could be built, only openFloatDesigner still sends one, taken unchecked
        // from the show parameter; every other operation returns false without a message to the
        // parent.
        if (null == templateModel) {

            if (operationKey.equals("openFloatDesigner")) {
                List<Object> params = new ArrayList<>();
                //把树节点ID传过去，用于判断哪棵树的节点触发该事件
                params.add(this.getCurNodeId());
                //触发来源的operator key
                params.add(operationKey);
                //浮动模型数据是不需要校验的，直接从参数中获取参数
                ITemplateModel templateModelFromShowParam = getTemplateModelFromShowParam();
                if (null == templateModelFromShowParam) {
                    this.getView().showTipNotification(ResManager.loadKDString("构建模板失败，请检查设计区设置。",
                            "ReportQueryDesigner_21", "epm-eb-formplugin", new Object[0]));
                    return false;
                }
                //模板数据
                params.add(TemplateModelJSONUtil.toJSONString(templateModelFromShowParam));
                //维度维值数据
                params.add(SerializationUtils.toJsonString(this.getPointEntry()));
                //构建模板的方式
                CommandParam commandParam = new CommandParam("eb_rptquerydesigner", "eb_reportqueryprocess", "dimdesigner");
                commandParam.setParam(params);
                sendMsg(this.getView(), commandParam);
            }

            return false;
        }

        // Message parameters in order: node id, the operation key (or datasetChange once after a
        // data set switch), template JSON, layout JSON, and for target reports the Base64 lock
        // set.
        List<Object> params = new ArrayList<>();
        //把树节点ID传过去，用于判断哪棵树的节点触发该事件
        params.add(this.getCurNodeId());
        //触发来源的operator key
        String isDatasetChange = getCache("isDatasetChange");
        // The flag is removed right after use, so only the first message after a data set switch
        // carries datasetChange.
        if ("true".equals(isDatasetChange)) {
            params.add("datasetChange");
            //重置缓存标志位
            removeCache("isDatasetChange");
        } else {
            params.add(operationKey);
        }
        //模板数据
        params.add(TemplateModelJSONUtil.toJSONString(templateModel));
        //维度维值数据
        params.add(SerializationUtils.toJsonString(this.getPointEntry()));
        //目标单位查询报表，把触发的值传递到回调事件
        if (this.isFromTargetCusReport()) {
            params.add(this.getCache("needLockDim"));
        }
        //构建模板的方式
        CommandParam commandParam = new CommandParam("eb_rptquerydesigner", "eb_reportqueryprocess", "dimdesigner");
        commandParam.setParam(params);
        sendMsg(this.getView(), commandParam);
        return true;
    }

    /**
     * 判断当前节点的报表是否是分享报表
     *
     * @return true-当前节点是分享报表；false-当前节点不是分享报表
     */
    private boolean isFromShare() {
        // A share exists when some eb_reportshare row has this user as receiver, status A, this
        // model and the number of the current tree node.
        QFilter qFilter1 = new QFilter("receiver", "=", ReportQueryHelper.getUserId());
        QFilter qFilter2 = new QFilter("sharestatus", "=", "A");
        QFilter qFilter3 = new QFilter("modelid", "=", this.getModelId());

        String curTreeNodId = this.getCurNodeId();
        TreeNode root = this.getCacheTreeNode();

        if (root == null) {
            return false;
        }
        // Without a cached tree, the node, or node data, the report counts as not shared.
        TreeNode curNode = root.getTreeNode(curTreeNodId, 10);
        if (curNode == null) {
            return false;
        }
        Map<?, ?> dataMap = (Map) curNode.getData();
        if (dataMap == null) {
            return false;
        }
        QFilter qFilter4 = new QFilter("number", "=", dataMap.get("number"));

        QFilter qfilter = qFilter1.and(qFilter2).and(qFilter3).and(qFilter4);
        return QueryServiceHelper.exists("eb_reportshare", qfilter.toArray());
    }


    /**
     * Null when the cache_tree_node show parameter is missing.
     */
    private TreeNode getCacheTreeNode() {
        Object formCustomParam = this.getFormCustomParam("cache_tree_node");
        if (formCustomParam != null) {
            return SerializationUtils.fromJsonString(formCustomParam.toString(), TreeNode.class);
        }
        return null;
    }

    private String getReportQueryId() {
        return (String) this.getFormCustomParam("reportqueryid");
    }

    private String getCurNodeId() {
        return (String) this.getFormCustomParam("cur_node_id");
    }

    /**
     * 创建模板模型
     *
     * @param dataSetId
     * @return
     */
    private ITemplateModel createTemplateModel(Long dataSetId,
                                               Boolean isNeedShowTips, Boolean isCheck, Boolean noCheckMemberValue) {
        // Builds a template from the cached layout and selections. Page, row and column entries
        // are collected and checked for empty selections, then page members are added after a read
        // permission check, view ids are recorded, partition and header settings are created,
        // fillDimInfo fills both sides, and Scenario, Process and unused Currency go to the hidden
        // area. With isCheck any failed check returns null; without it the template is built
        // regardless.
        Long modelId = this.getModelId();
        Long bizModelId = this.getModelCacheHelper().getBusModelByDataSet(dataSetId);
        // A fresh template with a timestamp-based id; its entries are cleared so only the current
        // layout goes in.
        ITemplateModel templateModel = newTemplateModel(dataSetId, null);
        List<Map<String, String>> page = new ArrayList<>(16);
        List<Map<String, String>> row = new ArrayList<>(16);
        List<Map<String, String>> rank = new ArrayList<>(16);
        templateModel.getViewpointmembentry().clear();
        templateModel.getPagemembentry().clear();
        templateModel.getAreaRangeEntry().getRowdimensions().clear();
        templateModel.getAreaRangeEntry().getColdimensions().clear();

        // 是否具有货币维
        boolean hasCurrency = false;
        // The dimensions are processed in allPoint order, which becomes the order of the
        // template's entries.
        Map<String, Map<String, String>> allDimMap = this.getPointEntry();
        List<Map<String, String>> valueList = new ArrayList<>(allDimMap.values());

        Map<String, String> metricDimMap = null;
        List<String> curRowTabKeys = getRowColPartTabKeys(true);
        List<String> curColTabKeys = getRowColPartTabKeys(false);
        for (Map<String, String> map : valueList) {

            // The metric entry is remembered for fillDimInfo, which reads metric selections under
            // its sign.
            if (map.get("sign") != null && map.get("sign").startsWith("ebf7_metric")) {
                metricDimMap = map;
            }
            //获取页面维度数据。页面维度判空不需要加行列维度那样的序号后缀。
            if ("pagedimpanel1".equals(map.get("panel"))) {
                String value = this.getCache(map.get("sign"));
                // A page dimension fails the check when its value is {}, or when it is null or
                // empty and the entry has no hide flag or a hide flag of 1. noCheckMemberValue
                // would skip it, but every caller here passes false. The tip shows only with
                // isNeedShowTips; the build aborts only with isCheck.
                if (((!map.containsKey("hide") || map.get("hide").equalsIgnoreCase("1"))
                        && (value == null || StringUtils.isEmpty(value)) || "{}".equals(value))
                        && noCheckMemberValue == false) {

                    //提示信息
                    Dimension dimension = modelCacheHelper.getDimension(map.get("number"));
                    String dimName = (dimension != null) ? dimension.getName() : "";
                    String tipInfo = ResManager.loadResFormat("请选择页面维度[%1]成员。", "ReportQueryDesigner_4", "epm-eb-formplugin", new Object[]{
                            dimName
                    });
                    this.showViewMsg(tipInfo, isNeedShowTips);
                    if (isCheck) {
                        return null;
                    }

                }
                page.add(map);
            } else {
                //定义提示信息
                String tipInfo;
                String partIndex;
                //判断列维度数据是否存在值
                if ("coldimpanel1".equals(map.get("panel"))) {
                    // Each column partition is checked for a non-empty list under sign plus tab
                    // key; the tip names the partition index only when there is more than one,
                    // e.g. the second of three partitions shows 2, a single partition shows
                    // nothing.
                    int i = 0;
                    for (String partKey : curColTabKeys) {
                        i++;
                        String partF7Key = map.get("sign") + "_" + partKey;
                        String value = this.getCache(partF7Key);
                        if ((value == null || StringUtils.isEmpty(value) ||
                                ((List) SerializationUtils.fromJsonString(this.getCache(partF7Key), List.class)).size() == 0) &&
                                noCheckMemberValue == false) {

                            //列区分区序号后缀
                            partIndex = curColTabKeys.size() == 1 ? "" : String.valueOf(i);
                            tipInfo = ResManager.loadResFormat("请选择[列区%1]的[%2]成员。", "ReportQueryDesigner_5", "epm-eb-formplugin", new Object[]{
                                    partIndex, map.get("name")
                            });
                            //显示提示
                            this.showViewMsg(tipInfo, isNeedShowTips);
                            if (isCheck) {
                                return null;
                            }
                        }
                    }
                    // The entry is added even when a check failed without isCheck.
                    rank.add(map);
                } else if ("rowdimpanel1".equals(map.get("panel"))) {
                    int i = 0;
                    for (String partKey : curRowTabKeys) {
                        i++;
                        String partF7Key = map.get("sign") + "_" + partKey;
                        String value = this.getCache(partF7Key);
                        if ((value == null || StringUtils.isEmpty(value) ||
                                ((List) SerializationUtils.fromJsonString(this.getCache(partF7Key), List.class)).size() == 0) &&
                                noCheckMemberValue == false) {
                            //定义行区获取序号后缀
                            partIndex = curRowTabKeys.size() == 1 ? "" : String.valueOf(i);
                            tipInfo = ResManager.loadResFormat("请选择[行区%1]的[%2]成员。", "ReportQueryDesigner_6", "epm-eb-formplugin", new Object[]{
                                    partIndex, map.get("name")
                            });
                            //显示提示信息
                            this.showViewMsg(tipInfo, isNeedShowTips);
                            if (isCheck) {
                                return null;
                            }
                        }
                    }
                    row.add(map);
                }
            }

            // Any dimension in the layout with the Currency number marks currency as used, which
            // keeps it out of the hidden area.
            if (map.get("number").equals(SysDimensionEnum.Currency.getNumber())) {
                hasCurrency = true;
            }
        }

        // A row side holding only ebf7_metric_row counts as empty, because metrics alone cannot
        // form the rows.
        if (row.size() < 1 ||
                row.size() == 1 && "ebf7_metric_row".equals(row.get(0).get("sign"))) {
            this.showViewMsg(ResManager.loadKDString("请设置至少一个非度量维度作为行维度。",
                    "ReportQueryDesigner_7", "epm-eb-formplugin", new Object[0]), isNeedShowTips);
            if (isCheck) {
                return null;
            }
        }

        if (rank.size() < 1 ||
                rank.size() == 1 && "ebf7_metric_col".equals(rank.get(0).get("sign"))) {
            this.showViewMsg(ResManager.loadKDString("请设置至少一个非度量维度作为列维度。",
                    "ReportQueryDesigner_8", "epm-eb-formplugin", new Object[0]), isNeedShowTips);
            if (isCheck) {
                return null;
            }
        }

        for (Map<String, String> entry : page) {
            IPageDimensionEntry dimensionEntry = new DefaultPageDimensionEntry();
            dimensionEntry.setDimension(
                    new DefaultDimension(Long.valueOf(entry.get("id") + ""), entry.get("name"), entry.get("number"), Integer.valueOf(entry.get("seq"))));
            // A page dimension without a cached value is left out of the template.
            String cacheValue = this.getCache(entry.get("sign"));
            if (cacheValue == null) {

                continue;
            }

            Map<String, Object> valueDy = (Map) SerializationUtils.fromJsonString(cacheValue, Map.class);
            String memName = (String) valueDy.get("name");
            Long memId = IDUtils.toLong(valueDy.get("id"));
            this.getModelCacheHelper().getViewGroupByBusModelAndDimNumber(bizModelId, dimensionEntry.getDimension().getNumber());
            // The view of a page dimension comes from the page key's cached view or the data set's
            // view.
            long dimViewId = getDimViewId(entry.get("sign"), entry.get("number"), dataSetId);

            Set<Long> hasPermMemberIds = null;
            // Unreadable page members abort only when isCheck is set; otherwise they go into the
            // template unchanged.
            hasPermMemberIds = DimMembPermHelper.getReadPermMembIds(entry.get("number"), modelId, bizModelId, dimViewId, true);
            if (hasPermMemberIds != null && !hasPermMemberIds.contains(memId) && isCheck == true) {
                this.getView().showErrorNotification(ResManager.loadResFormat("当前用户没有“%1”维度“%2”的成员读取权限。", "ReportQueryDesigner_9", "epm-eb-formplugin", new Object[]{
                        entry.get("name"),
                        memName
                }));
                return null;
            }
            dimensionEntry.addOneMember(
                    new DefaultDimMember(IDUtils.toLong(valueDy.get("id")), valueDy.get("name") + "",
                            valueDy.get("number") + "", RangeEnum.ONLY.getIndex()));
            templateModel.addPagemembentry(dimensionEntry);
            // View ids for page dimensions are stored under the bare dimension number.
            setDimensionViews(templateModel, entry.get("entity"), entry.get("number"), dimViewId);
        }

        // 1.度量位置
        IAreaRangeEntry dimensionEntry = templateModel.getAreaRangeEntry();
        // Metric position follows which metric key exists in the layout; null when neither does.
        Boolean isInRow = getMetricPosition();
        dimensionEntry.setMetricInRow(isInRow);
        // 维度属性
        Map<Long, List<PropertyObj>> dimPropertys = TemplateModelHelper.getDimensionPropertys(templateModel.getModelId(), row, rank);
        // Row dimensions are added once, while their views are recorded once per row partition.
        for (Map<String, String> entry : row) {
            DefaultDimension dimEntity = new DefaultDimension(Long.valueOf(entry.get("id") + ""),
                    entry.get("name"), entry.get("number"), Integer.valueOf(entry.get("seq")));
            dimensionEntry.addRowdimension(dimEntity);
            // Row views go in under number_r0, number_r1 and so on per partition index, column
            // views under number_c0 and on, matching the r and c indexes buildPartitionInfo passes
            // when a template is read back.
            for (int i = 0; i < curRowTabKeys.size(); i++) {
                setDimensionViews(templateModel, entry.get("entity"), entry.get("number") +
                        "_" + "r" + i, getDimViewId(getCurPartF7Key(entry.get("sign"), curRowTabKeys.get(i)), entry.get("number"), dataSetId));

            }
        }
        for (Map<String, String> entry : rank) {
            DefaultDimension dimEntity = new DefaultDimension(Long.valueOf(entry.get("id") + ""),
                    entry.get("name"), entry.get("number"), Integer.valueOf(entry.get("seq")));
            dimensionEntry.addColdimension(dimEntity);
            for (int i = 0; i < curColTabKeys.size(); i++) {
                setDimensionViews(templateModel, entry.get("entity"), entry.get("number") +
                        "_" + "c" + i, getDimViewId(getCurPartF7Key(entry.get("sign"), curColTabKeys.get(i)), entry.get("number"), dataSetId));

            }
        }
        IPartitionSetting partitionSetting = new DefaultPartitionSetting();
        templateModel.setPartitionSetting(partitionSetting);
// 2.分区设置
        String fg = "A1";
        String tf = "0";
        String tfc = "10";
        // The partition info gets fixed start and time offset values, the same for every template
        // built here.
        PartitionInfo partitionInfo = new PartitionInfo(fg, null);
        partitionInfo.setTimeOffset(new TimeOffset(Integer.parseInt(tf), Integer.parseInt(tfc)));
        // 实际数据区维度
        String actdata = getCache("actdata");
        if (actdata != null) {
            // actdata such as partition.row.2 marks row partition 2 as the actual-data area and
            // partition.rank.3 marks column partition 3; any other text is ignored, and a
            // non-numeric tail throws NumberFormatException.
            if (actdata.startsWith("partition.row")) {
                partitionInfo.setActualDataInRow(true);
                int intStr = Integer.parseInt(actdata.substring("partition.row.".length()));
                partitionInfo.setActualDataPartitionNumber(intStr);
            } else if (actdata.startsWith("partition.rank")) {
                partitionInfo.setActualDataInRow(false);
                int intStr = Integer.parseInt(actdata.substring("partition.rank.".length()));
                partitionInfo.setActualDataPartitionNumber(intStr);
            }

        }
        partitionSetting.setPartitionInfo(partitionInfo);
// 3.表头设置
        IHeaderAreaSetting headerAreaSetting = new DefaultHeaderAreaSetting();
        // Header settings start empty; nothing here fills the header table.
        HeaderAreaInfo headerAreaInfo = new HeaderAreaInfo();
        Map<String, Object> headerTable = new HashMap<>(16);
        headerAreaSetting.setHeaderTable(headerTable);
        headerAreaSetting.setHeaderAreaInfo(headerAreaInfo);
        templateModel.setHeadAreaSetting(headerAreaSetting);

        // 4.组织区域维度
        // 列维度
        boolean column = fillDimInfo(partitionSetting, "coldimpanel1", rank, metricDimMap, dimPropertys, modelId, bizModelId, isCheck);
        // 行
        boolean row1 = fillDimInfo(partitionSetting, "rowdimpanel1", row, metricDimMap, dimPropertys, modelId, bizModelId, isCheck);

        if (column || row1)
            return null;

        // A true result from either side means an error was already shown and the template is
        // discarded. Columns are filled before rows, so a column error is reported first.
        templateModel.getHidedimentry().clear();
        // 5.情景、过程维度以及未使用的货币维度放在隐藏区
        for (IDimension d : allDims) {
            // Hidden dimensions are taken from allDims, so setAllDims must have filled it; each
            // gets the default member number from getDefaultDimMember and an unset member id.
            if (d.getNumber().equals(SysDimensionEnum.Scenario.getNumber()) ||
                    d.getNumber().equals(SysDimensionEnum.Process.getNumber()) ||
                    (!hasCurrency && d.getNumber().equals(SysDimensionEnum.Currency.getNumber()))) {
                IViewPointDimensionEntry dimEntry = new DefaultViewPointDimensionEntry();
                dimEntry.setDimension(new DefaultDimension(d.getId(), d.getName(), d.getNumber(), d.getDSeq()));
                dimEntry.setMember(new DefaultDimMember(null, null, getDefaultDimMember(d.getNumber()), 0));
                templateModel.addHidedimentry(dimEntry);
            }
        }

        return templateModel;
    }

    /**
     * 设置并缓存当前模型的所有维度
     */
    private void setAllDims(Boolean forceRefresh) {
        // A model id of 0 leaves allDims as it is and writes no cache.
        if (getModelId() == 0) {
            return;
        }
        // The list is read from the model cache when forced or when nothing is cached, otherwise
        // deserialized from the cached bytes; either way the result is written back, so the cache
        // stays filled for the next request.
        if (forceRefresh || getCache("cache_alldims") == null) {
            List<Dimension> dims = getModelCacheHelper().getDimensionList();
            allDims = new ArrayList<>(16);
            dims.forEach(d -> {
                IDimension dim = new DefaultDimension();
                dim.setId(d.getId());
                dim.setNumber(d.getNumber());
                dim.setName(d.getName());
                dim.setDSeq(d.getSeq());
                dim.setMemberModel(d.getMemberModel());
                dim.setFieldMapped(d.getFieldMapped());
                allDims.add(dim);
            });
        } else {
            allDims = (List<IDimension>) ObjectSerialUtil.deSerializedBytes(getCache("cache_alldims"));
        }

        setCache("cache_alldims", ObjectSerialUtil.toByteSerialized(allDims));
    }


	/**
	 * Default member numbers for system dimensions; any other dimension gives null.
	 * createTemplateModel only asks for Scenario, Process and Currency.
	 */
	private String getDefaultDimMember(String dimNumber) {
		String defaltDimMember = null;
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
	 * Builds one side's partitions: one RowColPartition per cached tab and one entry per
	 * non-metric dimension with members from the tab's cache. Entity and custom dimensions may
	 * hold properties, each expanded through the property cache to check for readable members;
	 * other dimensions get an all-or-nothing permission check. Metric members are attached only on
	 * the side that holds them. Returns true after showing an error when permissions leave nothing
	 * usable; the caller then discards the template.
	 */
	private boolean fillDimInfo(IPartitionSetting partitionSetting, String panel, List<Map<String, String>> dimtypeMap,
								Map<String, String> metricDim, Map<Long, List<PropertyObj>> dimPropertys,
								Long modelId, Long bizModelId, boolean isCheck) {

		List<RowColPartition> rowColPartition = new ArrayList<>(10);

		// The empty list is attached to the setting first and filled in place below.
		if (panel.equals("rowdimpanel1")) {
			partitionSetting.setRowPartition(rowColPartition);
		} else {
			partitionSetting.setColPartition(rowColPartition);
		}
		// Partitions are built in tab order, so the first tab key becomes the first partition.
		List<String> tabKeys = getRowColPartTabKeys(panel.equals("rowdimpanel1"));
		for (String tabKey : tabKeys) {
			RowColPartition p = new RowColPartition();
			rowColPartition.add(p);
			List<IRowColDimensionEntry> pe = new ArrayList<>(16);
			p.setRowColDimensionEntries(pe);
			for (Map<String, String> dimtype : dimtypeMap) {
				String key = dimtype.get("sign");
				if (key.equals("ebf7_metric_row") || key.equals("ebf7_metric_col")) {// 指标特殊处理
					continue;
				}
				IRowColDimensionEntry rcde = new DefaultRowColDimensionEntry();
				pe.add(rcde);
				String number = dimtype.get("number");
				DefaultDimension dimEntity = new DefaultDimension(Long.valueOf(dimtype.get("id") + ""),
						dimtype.get("name"), number, Integer.valueOf(dimtype.get("seq")));
				rcde.setDimension(dimEntity);
				List<IDimensionMember> members = new ArrayList<>(16);
				rcde.setMembers(members);
				String curPartF7Key = getCurPartF7Key(key, tabKey);
				long dimViewId = getDimViewId(curPartF7Key, number, getDataSetId());
				// A dimension without a selection still gets an entry with an empty member list.
				if (getCache(curPartF7Key) != null && StringUtils.isNotEmpty(getCache(curPartF7Key))) {// 有已选成员时才填充维度成员
					List<Map<String, Object>> dimMaps = (List<Map<String, Object>>) SerializationUtils
							.fromJsonString(getCache(curPartF7Key), List.class);
					List<Long> memIds = new ArrayList<>(10);
					String memModel = dimtype.get("entity") + "";
					boolean isMemberProp = SysDimensionEnum.Entity.getNumber().equals(number)
							|| !SysDimensionEnum.include(number, false);
					// A null permission set means no restriction, both for members and for
					// property expansion below.
					Set<Long> permMemIds = DimMembPermHelper.getPermMembIds(number, modelId, bizModelId, dimViewId, DimMembPermType.READ, true);
					Map<Long, List<PropertyObj>> memEntitys =
							DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties(
									dimMaps.stream().map(mem -> IDUtils.toLong(mem.get("id"))).collect(Collectors.toList()), memModel);
					if (isMemberProp) {// 实体维度和自定义维度：区分成员与属性，并按权限校验
						StringBuilder errorMsg = new StringBuilder();
						MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
						IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
						for (Map<String, Object> map : dimMaps) {
							String type = map.get("type") + "";
							long id = IDUtils.toLong(map.get("id"));
							String name = map.get("name") + "";
							String dimNumber = map.get("number") + "";
							boolean valid = true;
							// Entries without a type count as members, as showMemberPropSelect
							// also assumes.
							if (StringUtils.isEmpty(type)) {
								type = RangeF7PropertyCataEnum.Member.getIndex();
							}
							DefaultDimMember dimMember ;
							if (RangeF7PropertyCataEnum.Member.getIndex().equals(type)) {
								// An unreadable member is skipped only when isCheck is set;
								// otherwise it stays in the template and counts as valid.
								if (isCheck && permMemIds != null && !permMemIds.contains(id)) {
									errorMsg.append(name).append("、");
									continue;
								}
								memIds.add(id);
								dimMember = new DefaultDimMember(IDUtils.toLong(map.get("id") + ""), map.get("name") + "", map.get("number") + "", Integer.parseInt(map.get("scope") + ""));
							} else {
								Long propId = IDUtils.toLong(map.get("id"));
								if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)){
									// A property entry is kept in the template either way, but it
									// counts as valid only when at least one member with that
									// property value in the view is readable.
									List<Member> propertyMemberSort = memberPropCache.getMembersByPropValues(modelCacheHelper.getDimension(number).getId(), dimViewId, propId);
									if (CollectionUtils.isEmpty(propertyMemberSort)) {
										// 按ID查不到成员时，按属性编码和属性值编码再查一次
										CustomProperty property = memberPropCache.getProperty(propId);
										if (property != null) {
											CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(number, property.getNumber(), dimNumber);
											propertyMemberSort = memberPropCache.getMembersByPropValues(modelCacheHelper.getDimension(number).getId(), dimViewId, propertyValue.getId());
										}
									}
									if (CollectionUtils.isNotEmpty(propertyMemberSort)){
										if (permMemIds != null){
											propertyMemberSort.removeIf(member -> !permMemIds.contains(member.getId()));
											if (CollectionUtils.isEmpty(propertyMemberSort)){
												errorMsg.append(name).append("、");
												valid = false;
											}
										}
									} else {
										errorMsg.append(name).append("、");
										valid = false;
									}
								}
								dimMember = new DefaultDimMember(propId, map.get("name") + "", map.get("number") + "", Integer.parseInt(map.get("scope") + ""));
							}
							dimMember.setType(type);
							TemplateModelHelper.setMemProperty(dimMember, memEntitys , rcde.getDimension().getPropertyEntries());
							members.add(dimMember);
							if (valid){
								memIds.add(id);
							}

						}
						// Fails only when no entry counted as valid, e.g. two selected members
						// both unreadable with isCheck set; one readable member is enough to pass.
						if (memIds.isEmpty()) {
							getView().showErrorNotification(ResManager.loadResFormat("当前用户没有（%1）维度的成员读取权限。", "ReportQueryDesigner_10", "epm-eb-formplugin", dimtype.get("name")));
							return true;
						}
					} else {
						// System dimensions: the selection passes only when every id is readable,
						// and the check runs only with isCheck.
						memIds = dimMaps.stream().map(mem -> IDUtils.toLong(mem.get("id"))).collect(Collectors.toList());
						if (permMemIds != null && !permMemIds.containsAll(memIds) && isCheck) {
							getView().showErrorNotification(ResManager.loadResFormat("当前用户没有（%1）维度的成员读取权限。", "ReportQueryDesigner_10", "epm-eb-formplugin", dimtype.get("name")));
							return true;
						}
						for (Map<String, Object> map : dimMaps) {
							DefaultDimMember dimMember = new DefaultDimMember(IDUtils.toLong(map.get("id") + ""), map.get("name") + "", map.get("number") + "", Integer.parseInt(map.get("scope") + ""));
							TemplateModelHelper.setMemProperty(dimMember, memEntitys , rcde.getDimension().getPropertyEntries());
							members.add(dimMember);
						}
					}
				}

				// 处理指标
				Boolean isMetricInRow = getMetricPosition();
				// Metric members go only to the side the layout holds them on; with no metric key
				// in the layout none are added.
				if (isMetricInRow == null
						|| (isMetricInRow && !panel.equalsIgnoreCase("rowdimpanel1"))
						|| (!isMetricInRow && !panel.equalsIgnoreCase("coldimpanel1"))) {
					continue;
				}

				List<IMetricDimMmeber> metricmembers = new ArrayList<>(16);
				p.setMetricDimMmebers(metricmembers);
				// Metric selections are cached under the metric sign plus the tab key, the same
				// key buildPartitionInfo writes.
				String cacheValue = getCache(metricDim.get("sign") + "_" + tabKey);
				if (cacheValue == null){
					continue;
				}
				List<Map<String, Object>> metricMaps = (List<Map<String, Object>>) SerializationUtils
						.fromJsonString(cacheValue, List.class);
				List<Long> memIds = metricMaps.stream().map(mem -> IDUtils.toLong(mem.get("id"))).collect(Collectors.toList());
				Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds("Metric", modelId, bizModelId, null, true);
				// All metric ids must be readable, checked only with isCheck; this failure is
				// shown as a tip rather than an error.
				if (permMemIds != null && !permMemIds.containsAll(memIds)  && isCheck) {
					getView().showTipNotification(ResManager.loadResFormat("当前用户没有%1维度的成员读取权限。", "ReportQueryDesigner_11", "epm-eb-formplugin", SysDimensionEnum.Metric.getChineseName()));
					return true;
				}
				for (Map<String, Object> map : metricMaps) {
					IMetricDimMmeber metricmem = new DefaultMetricDimMmeber();
					metricmem.setId(Long.valueOf(map.get("id") + ""));
					metricmem.setNumber(map.get("number") + "");
					metricmem.setName(map.get("name") + "");
					// decimalnum defaults to "2" when the cached entry has none.
					String decimalnum = map.get("decimalnum") == null ? "2" : (map.get("decimalnum") + "");
					metricmem.setDecimalnum(decimalnum);
					metricmem.setShowNumber(map.get("showNumber") + "");
					metricmembers.add(metricmem);
				}
			}
		}
		return false;
	}

	/**
	 * Returns true for metrics in rows, false for metrics in columns, and null when the layout is
	 * empty or has neither metric key; the row key wins if both exist.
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
	 * 设置维度视图id
	 */
	private void setDimensionViews(ITemplateModel templateModel, String memberTree, String sign, Long viewId) {
		// A null template or key does nothing.
		if (templateModel == null || sign == null) {
			return;
		}
		// Only entity, custom, change type and internal company member trees get view ids; other
		// trees are left untouched.
		if (("epm_entitymembertree".equals(memberTree) //公司
				|| "epm_userdefinedmembertree".equals(memberTree) //自定义维度
				|| "epm_changetypemembertree".equals(memberTree) //变动类型
				|| "epm_icmembertree".equals(memberTree) // 内部公司
		)) {
			// A missing or empty view id removes any earlier entry under the key instead of
			// storing it.
			if (IDUtils.isNotEmptyLong(viewId)) {
				templateModel.getDimemsionViews().put(sign, viewId);
			} else {
				templateModel.getDimemsionViews().remove(sign);
			}
		}
	}

	/**
	 * 视图提示消息
	 */
	private void showViewMsg(String msg, Boolean isShow) {
		// Tips are only shown when the caller asks for them; checks still run either way.
		if (isShow) {
			getView().showTipNotification(msg);
		}
	}

	/**
	 * With a report object the base info is copied from it; without one, the only way it is called
	 * here, a 17-digit timestamp formatted as yyyyMMddHHmmssSSS becomes id, name and number. Both
	 * paths set the data set, its business model and the dynamic template type.
	 */
	private ITemplateModel newTemplateModel(Long dataSetId, DynamicObject rptDy) {

		ITemplateModel model = new DefaultTemplateModel();
		BgTemplate templateBaseInfo = new BgTemplate();
		long modelId ;
		if (rptDy != null) {
			templateBaseInfo.setId(rptDy.getLong("id"));
			templateBaseInfo.setName(rptDy.getString("name"));
			templateBaseInfo.setNumber(rptDy.getString("number"));
			templateBaseInfo.setDataunit(rptDy.getString("dataunit"));

			modelId = rptDy.getLong("model_id");
			templateBaseInfo.setModelID(modelId);
			templateBaseInfo.setCatalog(rptDy.getLong("reportCatalog_id"));
			templateBaseInfo.setVarBase((String)rptDy.get("varbaseforeb"));
			templateBaseInfo.setDatasetID(dataSetId);
			templateBaseInfo.setBizModel(getModelCacheHelper().getBusModelByDataSet(dataSetId));
			templateBaseInfo.setTemplatetype(Integer.parseInt(BgTemplateTypeEnum.DYNAMIC.getNumber()));
		} else {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			Date nowDate = TimeServiceHelper.getCurrentSystemTime();
			String tempId = format.format(nowDate);
			templateBaseInfo.setId(Long.parseLong(tempId));
			templateBaseInfo.setName(tempId);
			templateBaseInfo.setNumber(tempId);
			templateBaseInfo.setDataunit("0");

			modelId = getModelId();
			templateBaseInfo.setModelID(modelId);
			templateBaseInfo.setCatalog(0L);
			templateBaseInfo.setVarBase("");
			templateBaseInfo.setDatasetID(dataSetId);
			templateBaseInfo.setBizModel(getModelCacheHelper().getBusModelByDataSet(dataSetId));
			templateBaseInfo.setTemplatetype(Integer.parseInt(BgTemplateTypeEnum.DYNAMIC.getNumber()));
		}

		model.setTemplateBaseInfo(templateBaseInfo);
		model.setModelId(modelId);

		return model;
	}

	protected boolean isWebScheme(DynamicObject querySchemeDy) {
		return true;
	}

    


    /**
     * Builds the initial layout for a data set. A saved user scheme with a template, outside
     * target reports, is replayed through loadPageInfoByTemplateModel and the method ends there.
     * Otherwise each data set dimension becomes a row, column or page control as the scheme or
     * target defaults say, default members are cached per control, and one partition per side is
     * created. Target reports also resolve mapped members, adjust views and collect dimensions to
     * lock.
     */
    private void initDefaultPanelDims(Map<String, List<DynamicObject>> dataSetDimDysMap, Long modelId, Long dataSetId) {
        IModelCacheHelper modelCache = getModelCacheHelper();
        DynamicObject querySchemeDy = ReportQueryHelper.getUserQuerySchemeDy(getUserId(), modelId, dataSetId, false);
        Map<String, Map<String, String>> userQueryScheme = new HashMap<>(16);
        if (querySchemeDy != null) {
            String templateModelJson = querySchemeDy.getString("templatemodel");
            String dataJson = querySchemeDy.getString("data");
            // The layout derived from the template is cached before loadPageInfoByTemplateModel,
            // which reads allPoint to find control keys.
            if (StringUtils.isNotEmpty(templateModelJson) && !isFromTargetCusReport()) {//处理模板方式的查询方案
                ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateModelJson);
                ReportQueryDesignerHelper instance = ReportQueryDesignerHelper.getInstance();
                Map<String, Map<String, String>> pointEntry = instance.getPointEntryFromTemplateModel(templateModel, getDataSetId());
                setCache("allPoint", SerializationUtils.toJsonString(pointEntry));
                loadPageInfoByTemplateModel(templateModel);
                return;
            } else if (StringUtils.isNotEmpty(dataJson)) {
                userQueryScheme = SerializationUtils.fromJsonString(dataJson, Map.class);
            }
        }
        setMetricGroupField(userQueryScheme);//指标组合字段（借用指标字段的缓存）
        //普通报表初始化行列维度
        List<String> initRowDim;
        List<String> initColDim;
        // Target reports put Entity and Account in rows and BudgetPeriod in columns, lower-cased
        // to match the keys of the dimension map.
        if (isFromTargetCusReport()) {//目标制定进入
            initRowDim = getDefaultDimsByTargetData("rowdim", true);
            initColDim = getDefaultDimsByTargetData("coldim", true);
        } else {
            initRowDim = ReportQueryHelper.getDimsByQueryScheme("rowdim", userQueryScheme, true);
            initColDim = ReportQueryHelper.getDimsByQueryScheme("coldim", userQueryScheme, true);
        }
        List<String> rowColDims = new ArrayList<>(16);
        rowColDims.addAll(initRowDim);
        rowColDims.addAll(initColDim);
        // Reordered by ReportQueryHelper.orderMapByQuery against the row and column dimensions;
        // control order follows the order of this map.
        dataSetDimDysMap = ReportQueryHelper.orderMapByQuery(dataSetDimDysMap, rowColDims);
        //按固定顺序，初始化维度F7控件
        List<String> rowCtrlKeys = new ArrayList<>(16);
        List<String> colCtrlKeys = new ArrayList<>(16);
        List<String> pageCtrlKeys = new ArrayList<>(16);
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey("pagedimpanel");
        Map<String, Map<String, String>> ctlsMap = new LinkedHashMap<>();
        if (dataSetDimDysMap.size() > 0) {
            for (Map.Entry<String, List<DynamicObject>> entity : dataSetDimDysMap.entrySet()) {
                if (entity.getValue() == null || entity.getValue().size() == 0) {
                    continue;
                }
                DynamicObject dimDy = entity.getValue().get(0);
                // Numbers are lower-cased to compare with the lower-cased row and column lists.
                String dimNumber = dimDy.getString("dimnum").toLowerCase();
                String suffix;
                List<String> ctrlKeys;
                // Dimensions in neither list land in the page panel.
                if (initRowDim.contains(dimNumber)) {
                    suffix = "row";
                    ctrlKeys = rowCtrlKeys;
                } else if (initColDim.contains(dimNumber)) {
                    suffix = "col";
                    ctrlKeys = colCtrlKeys;
                } else {//初始化页维度单选维度
                    suffix = "page";
                    ctrlKeys = pageCtrlKeys;
                }
                String ctrKey = ReportQueryDesignerHelper.getInstance().getControlKeyByDimNum(getModelId(), getDataSetId(), dimNumber, suffix);
                //指标组合  维度指标 同一个缓存（当前位置：行或列）
                if (!ctlsMap.containsKey(ctrKey)) {
                    Map<String, String> map = getMapByDy(dimDy, suffix);
                    // The metric entry carries pos, the metric combination setting cached by
                    // setMetricGroupField.
                    if (dimNumber.equalsIgnoreCase("metric")) {
                        map.put("pos", getCache("metrigroupfield"));
                    }
                    ctlsMap.put(ctrKey, map);
                    ctrlKeys.add(ctrKey);
                }
            }
        }
        // allPoint is cached before the default lookups, because getDefaultMulDim and
        // setInitPartInfo read the layout from the cache.
        setCache("allPoint", SerializationUtils.toJsonString(ctlsMap));
        //业务模型id
        Long busModelId = ReportQueryHelper.getDataModelByDataSetId(dataSetId);
        // Maps dimension id to the data set's view id; target reports may replace entries below.
        Map<Long, Long> dimViewMap = ReportQueryHelper.getViewByDataSet(modelCache, dataSetId);//获取数据集的视图
        //查询默认选择成员
        Map<String, List<Long>> mappingMap = new HashMap<>(16);
        TargetSchemeService instance = TargetSchemeService.getInstance();
        long pkId = IDUtils.toLong(getPkIdFromTargetData());
        String targetFlag = getTargetFlag();
        // For a target scheme, mapped member numbers from the source model become member ids of
        // the business model, skipping numbers that are not found; dimensions missing from the
        // source model's data set are skipped.
        if ("scheme".equalsIgnoreCase(targetFlag)) {
            //目标采集-目标方案
            DynamicObject targetScheme = BusinessDataServiceHelper.loadSingle(pkId, "bgm_targetscheme");
            DynamicObject srcModel = targetScheme.getDynamicObject("model");
            long srcModelId = srcModel.getLong("id");
            //获取源目标模型缓存
            IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
            Map<String, List<String>> mappingNumberMap = instance.getMappingMapByTargetScheme(targetScheme, srcModel, srcModelId, srcModelCache, dataSetId, false);
            List<Dimension> dimensionList = srcModelCache.getDimensionList(dataSetId);
            for (Map.Entry<String, List<String>> entry : mappingNumberMap.entrySet()) {
                String dimNumber = entry.getKey();
                Optional<Dimension> first = dimensionList.stream().filter(x -> x.getNumber().equals(dimNumber)).findFirst();
                if (!first.isPresent()) {
                    continue;
                }
                //成员数组转成业务模型的成员id
                List<String> memberNumbers = entry.getValue();
                List<Long> memberNumberIds = new ArrayList<>(memberNumbers.size());
                for (String memberNumber : memberNumbers) {
                    Member member = srcModelCache.getMemberByAnyView(busModelId, dimNumber, memberNumber);
                    if (member != null) {
                        memberNumberIds.add(member.getId());
                    }
                }
                // A dimension with no members found still gets an entry, with an empty list.
                mappingMap.put(dimNumber, memberNumberIds);
            }
        } else if ("record".equalsIgnoreCase(targetFlag)) {
            //获取映射维度-成员（通过目标记录）
            mappingMap = instance.getMappingByTargetRecord(pkId, dataSetId, busModelId);
        }
        //按映射成员调整维度视图
        if (isFromTargetCusReport() && !mappingMap.isEmpty()) {
            // Mapped members can lie outside the data set's view; a view found for them by
            // DimensionViewServiceHelper replaces the default for that dimension, and the map is
            // cached as targetDimView for getDimViewId. Dimensions without views are skipped.
            for (Map.Entry<String, List<Long>> map : mappingMap.entrySet()) {
                String key = map.getKey();
                Dimension dimension = getModelCacheHelper().getDimension(key);
                if (dimension == null || View.NoViewDimNums.contains(dimension.getNumber())) {
                    continue;
                }
                Long viewGroupByBusModelAndDimNumber = getModelCacheHelper().getViewGroupByBusModelAndDimNumber(busModelId, key);
                Long viewId = dimViewMap.get(dimension.getId());
                Long search = DimensionViewServiceHelper.queryViewIdByMemberId(modelId, busModelId, dimension.getId(), viewGroupByBusModelAndDimNumber, new HashSet<>(map.getValue()), viewId);
                if (IDUtils.isNotNull(search)) {
                    dimViewMap.put(dimension.getId(), search);
                }
            }
            setCache("targetDimView", SerializationUtils.toJsonString(dimViewMap));
        }

        //需要锁定的维度集
        Set<String> needLockDim = new HashSet<>(16);
        //初始化页维度的默认成员
        if (pageCtrlKeys.size() > 0) {
            // Target reports take page defaults from the mapping, others from the user's query
            // scheme.
            for (String f7CtlKey : pageCtrlKeys) {
                List<Long> defaultValues;
                if (isFromTargetCusReport()) {
                    defaultValues = getTargetMappingMemIdsByCtrlKey(f7CtlKey, mappingMap, userQueryScheme, needLockDim, dimViewMap);
                } else {
                    defaultValues = getQueryMemIdsByCtrlKey(f7CtlKey, userQueryScheme);
                }
                // Page controls keep only the first default, or 0 when there is none, which lets
                // setDefaultSingleDim choose.
                Long defaultValue = defaultValues.size() == 0 ? Long.valueOf(0L) : defaultValues.get(0);//页维度只取一个默认值
                setDefaultSingleDim(modelId, busModelId, f7CtlKey, Long.parseLong(ctlsMap.get(f7CtlKey).get("id")), ctlsMap.get(f7CtlKey).get("number"), dimViewMap, defaultValue);
            }
        }
        //行维度的默认成员
        if (rowCtrlKeys.size() > 0) {
            for (String rowCtrlKey : rowCtrlKeys) {
                List<Long> defaultValues;
                if (isFromTargetCusReport()) {
                    defaultValues = getTargetMappingMemIdsByCtrlKey(rowCtrlKey, mappingMap, userQueryScheme, needLockDim, dimViewMap);
                    String dimNum = getDimNumByCtrlKey(rowCtrlKey);
                    // Row defaults for target reports are expanded: non-leaf members are replaced
                    // by the members getAllMembers returns.
                    getLeafMembers(modelCache, defaultValues, dimViewMap, dimNum);
                } else {
                    defaultValues = getQueryMemIdsByCtrlKey(rowCtrlKey, userQueryScheme);
                }
                cacheCtrlDefValue(busModelId, rowCtrlKey, ctlsMap, dimViewMap, defaultValues);
            }
        }
        //列维度的默认成员
        if (colCtrlKeys.size() > 0) {
            for (String colCtrlKey : colCtrlKeys) {
                List<Long> defaultValues;
                if (isFromTargetCusReport()) {
                    defaultValues = getTargetMappingMemIdsByCtrlKey(colCtrlKey, mappingMap, userQueryScheme, needLockDim, dimViewMap);
                    // 目标采集-目标记录，且预算周期为列维度，分解方案非保存状态时取下级成员
                    String dimNum = getDimNumByCtrlKey(colCtrlKey);
                    // BudgetPeriod columns are expanded the same way for target records whose
                    // first decompose scheme is not in saved status.
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum) && "record".equals(getTargetFlag())) {
                        DynamicObjectCollection tarDecSchemes = QueryServiceHelper.query("eb_decompose_scheme", "id,number,status",
                                new QFilter("targetrecord", "=", pkId).toArray());
                        if (CollectionUtils.isNotEmpty(tarDecSchemes)) {
                            String schemeStatus = tarDecSchemes.get(0).getString("status");
                            if (!DecomposeSchemeStatus.SAVE.getNumber().equals(schemeStatus)) {
                                getLeafMembers(modelCache, defaultValues, dimViewMap, dimNum);
                            }
                        }
                    }
                } else {
                    defaultValues = getQueryMemIdsByCtrlKey(colCtrlKey, userQueryScheme);
                }
                cacheCtrlDefValue(busModelId, colCtrlKey, ctlsMap, dimViewMap, defaultValues);
            }
        }
        // Field lists per panel are cached from the final layout, including the default values
        // written into the entries.
        setAllDimCache(ctlsMap);
        setInitPartInfo();//初始化当前段信息（默认添加一段）
        //目标制定进入，缓存需要锁定的维度
        cacheNeedLockDims(needLockDim);
    }

    //缓存需要锁定的维度集
    private void cacheNeedLockDims(Set<String> needLockDim) {
        // Stored as Base64 text so getNeedLockDims and the parent message can carry it.
        if (isFromTargetCusReport()) {
            setCache("needLockDim", SerializationUtils.serializeToBase64(needLockDim));
        }
    }

    private Set<String> getNeedLockDims() {
        // Falls back to the needLockDim show parameter and caches it; null when neither exists,
        // which executeLock treats as nothing to lock.
        String cache = getCache("needLockDim");
        if(cache==null) {
            cache = (String)getFormCustomParam("needLockDim");
            setCache("needLockDim", cache);
        }
        if(cache!=null) {
            return  (Set<String>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return null;
    }

    //行列各添加一段
    private void setInitPartInfo() {
        //默认第一段
        cachePartTabKeys(true, Collections.singletonList("rowpart1"));
        // With the line above, resets each side to a single partition, rowpart1 and colpart1.
        // Every row and column control key plus that suffix is listed as the partition's keys,
        // then both tab strips are redrawn. cacheCtrlDefValue has already cached defaults under
        // these keys.
        cachePartTabKeys(false, Collections.singletonList("colpart1"));
        //行列当前段类型
        List<Map<String, String>> row = getPointEntry("row");
        List<Map<String, String>> col = getPointEntry("col");
        List<String> rowCacheF7Keys = new ArrayList<>(10);
        List<String> colCacheF7Keys = new ArrayList<>(10);
        if (row.size() > 0) {
            for (Map<String, String> dimInfo : row) {
                String curPartF7Key = getCurPartF7Key(dimInfo.get("sign"), "rowpart1");
                rowCacheF7Keys.add(curPartF7Key);
            }
        }
        if (col.size() > 0) {
            for (Map<String, String> dimInfo : col) {
                String curPartF7Key = getCurPartF7Key(dimInfo.get("sign"), "colpart1");
                colCacheF7Keys.add(curPartF7Key);
            }
        }
        cacheCurPartF7Keys("rowpart1", rowCacheF7Keys);
        cacheCurPartF7Keys("colpart1", colCacheF7Keys);
        toAddNewTab();
    }

    /**
     * Groups control keys by suffix into the rowdimFields, coldimFields, pagedimFields and
     * metricdimFields caches; suffixes other than page, row, col and position are ignored.
     */
    private void setAllDimCache(Map<String, Map<String, String>> allDimMap) {
        List<String> pageFields = new ArrayList<>(16);
        List<String> rowFields = new ArrayList<>(16);
        List<String> colFields = new ArrayList<>(16);
        List<String> metricFields = new ArrayList<>(16);
        for(Map.Entry<String, Map<String, String>> entry : allDimMap.entrySet()) {
            Map<String, String> map = entry.getValue();
            String f7Key = map.get("sign");
            String suffix = ReportQueryHelper.getCtrlKeySuffix(f7Key);
            switch (suffix) {
                case "page":
                    pageFields.add(f7Key);
                    break;
                case "row":
                    rowFields.add(f7Key);
                    break;
                case "col":
                    colFields.add(f7Key);
                    break;
                case "position":
                    metricFields.add(f7Key);
                    break;
            }
        }
        //缓存各面板字段
        setFieldCache("coldim", colFields);
        setFieldCache("rowdim", rowFields);
        setFieldCache("pagedim", pageFields);
        setFieldCache("metricdim", metricFields);
    }

    /**
     * An empty group removes its cache entry instead of caching an empty list.
     */
    private void setFieldCache(String type, List<String> fields) {
        if (fields.size() > 0) {
            String fieldsJson = SerializationUtils.toJsonString(fields);
            setCache(type + "Fields", fieldsJson);
        } else {
            clearCache(type + "Fields");
        }
    }

    /**
     * Stores the defaults on the control's layout entry, defvalue as JSON and defname as
     * comma-joined names, and the JSON under the first partition's key. With no defaults both
     * become empty strings, so the field starts empty.
     */
    private void cacheCtrlDefValue(Long busModelId, String ctrlKey, Map<String, Map<String, String>> ctlsMap, Map<Long, Long> dimViewMap, List<Long> defaultValues) {
        Map<String, String> defValueMap = getDefaultMulDim(busModelId, ctrlKey, Long.parseLong(ctlsMap.get(ctrlKey).get("id")), ctlsMap.get(ctrlKey).get("number"), dimViewMap, defaultValues);
        String namesStr = "";
        String valuesStr = "";
        if (defValueMap != null) {
            namesStr = defValueMap.get("name");
            valuesStr = defValueMap.get("value");
        }
        ctlsMap.get(ctrlKey).put("defvalue", valuesStr);
        ctlsMap.get(ctrlKey).put("defname", namesStr);
        // Row controls use rowpart1, all others colpart1.
        String cachePartF7key = getCurPartF7Key(ctrlKey, "rowdimpanel1".equals(ctlsMap.get(ctrlKey).get("panel")) ? "rowpart1" : "colpart1");
        setCache(cachePartF7key, valuesStr);
    }

    /**
     * 取多选维度的默认值，无匹配的默认值时最多取前5个成员
     */
    private Map<String, String> getDefaultMulDim(Long businessmodelId, String ctrlKey, long dimId, String dimNum, Map<Long, Long> dimViewMap, List<Long> defaultValues) {
        Map<String, Map<String, String>> sortedDimMems = new LinkedHashMap<>(16);
        Long viewId = dimViewMap.getOrDefault(dimId, 0L);
        List<Long> defMemIds;
        // Dimensions with a data set view use the data set's default members: target reports take
        // the given ids unchanged, others keep the given ids that are data set defaults, else the
        // first five defaults.
        if (dimViewMap.containsKey(dimId)) {
            if (isFromTargetCusReport()) {
                defMemIds = defaultValues;
            } else {
                //取该数据集维度视图下的数据集成员
                Map<Long, DynamicObject> memDysMap = ReportQueryHelper.getMemsByDataSet(viewId, dimId);
                //默认的，且存放在defaultValues中的才能作为默认值
                List<DynamicObject> DefDys = ReportQueryHelper.getDefDys(memDysMap);
                List<Long> memIds = DefDys.stream().map(defDy -> defDy.getLong("memid")).collect(Collectors.toList());
                defMemIds = memIds.stream().filter(defaultValues::contains).collect(Collectors.toList());
                // 无匹配时取前5个默认成员
                if (defMemIds.size() == 0) {
                    for (int i = 0; i < 5 && i < DefDys.size(); i++) {
                        defMemIds.add(DefDys.get(i).getLong("memid"));
                    }
                }
            }
        } else {
            // Other dimensions use members that are both in the view and readable. Given ids among
            // them win; otherwise up to five readable members in tree order are taken, or for
            // Metric a single default.
            Set<Long> memIds = getMemByDimView(dimNum, viewId);
            List<Long> hasPermMembIds = new ArrayList<>(16);
            List<Member> members = getPermTreeNode(businessmodelId, dimNum, hasPermMembIds, viewId);
            if (CollectionUtils.isEmpty(hasPermMembIds) || CollectionUtils.isEmpty(members)) {
                return null;
            }
            //视图成员与有权限成员的交集
            Set<Long> curPermMemIds = new HashSet<>(memIds);
            curPermMemIds.retainAll(hasPermMembIds);
            //默认值取有权限且在视图内的成员，否则取前5个
            defMemIds = defaultValues.stream().filter(curPermMemIds::contains).collect(Collectors.toList());
            if (defMemIds.size() == 0) {
                if (!"metric".equalsIgnoreCase(dimNum)) {
                    if (members.size() > 0) {
                        int limitCount = 0;
                        for (Member member : members) {
                            if (limitCount >= 5) {
                                break;
                            }
                            long temMemId = member.getId();
                            if (curPermMemIds.contains(temMemId)) {
                                defMemIds.add(member.getId());
                                limitCount++;
                            }
                        }
                    }
                } else {//指标维度：存在Account维度且有Money权限时默认Money，否则默认第一个指标
                    if (members.size() <= 0) {
                        return null;
                    }
                    // Reads the layout cached just before by initDefaultPanelDims.
                    Map<String, Map<String, String>> allDims = SerializationUtils.fromJsonString(getCache("allPoint"), Map.class);
                    boolean isAccount = allDims.values().stream().anyMatch(map -> map.get("number").equalsIgnoreCase("Account"));
                    Member money = members.stream().filter(node -> node.getNumber().equalsIgnoreCase("Money")).findAny().orElse(null);
                    Member perNode = null;
                    // Money is chosen only when the layout has an Account dimension and Money is
                    // readable; otherwise the first readable metric in tree order.
                    if (isAccount && money != null && hasPermMembIds.contains(money.getId())) {
                        perNode = money;
                    } else {
                        //默认取第一个指标
                        Optional<Member> findFirst = members.stream().filter(tem -> curPermMemIds.contains(tem.getId())).findFirst();
                        if (findFirst.isPresent()) {
                            perNode = findFirst.get();
                        }
                    }
                    if (perNode != null && curPermMemIds.contains(perNode.getId())) {
                        defMemIds.add(perNode.getId());
                    }
                }
            }
        }
        if (defMemIds.size() == 0) {
            return null;
        }
        // Keyed by member name, so two members with the same name collapse into one entry and the
        // later one wins.
        for (Long memId : defMemIds) {
            Member member = getModelCacheHelper().getMemberByAnyView(businessmodelId, dimNum, memId);
            if (member != null) {
                sortedDimMems.put(member.getName(), ReportQueryHelper.getDimMap(member.getId(), member.getNumber(), member.getName(), ctrlKey, member.getShowNumber()));
            }
        }
        String dimNameStr = String.join(",", sortedDimMems.keySet());
        Map<String, String> result = new HashMap<>(16);
        result.put("name", dimNameStr);
        result.put("value", SerializationUtils.toJsonString(sortedDimMems.values()));
        return result;
    }

    /**
     * 父级成员替换为其下所有成员（排除offsetentry），其余成员保持不变
     */
    private void getLeafMembers(IModelCacheHelper modelCache, List<Long> defaultValues, Map<Long, Long> dimViewMap, String dimNum) {
        // Non-leaf members are replaced by getAllMembers without numbers containing offsetentry;
        // leaves and members not found stay as they are. The caller's list is rewritten in place,
        // so it holds the result afterwards.
        List<Long> defaultValuesNew = new ArrayList<>(16);
        for (Long memberId : defaultValues) {
            Dimension dimension = modelCache.getDimension(dimNum);
            if (dimension == null) {
                continue;
            }
            Long viewId = dimViewMap.get(dimension.getId());
            Member member = null;
            member = modelCache.getMember(dimNum, viewId, memberId);
            if (member != null && !member.isLeaf()) {
                List<Member> memberList = member.getAllMembers();
                for (Member mem : memberList) {
                    if (!mem.getNumber().contains("offsetentry")) {
                        defaultValuesNew.add(mem.getId());
                    }
                }
            } else {
                defaultValuesNew.add(memberId);
            }
        }
        defaultValues.clear();
        defaultValues.addAll(defaultValuesNew);
    }

    // 设置单个维度默认值
    private void setDefaultSingleDim(Long modelId, Long busModelId, String ctrlKey, long dimId, String dimNum,
                                     Map<Long, Long> dimViewMap, Long defaultValue) {
        // Picks one member for a page control: the given default when non-empty, else a
        // per-dimension default. Read permission is then applied, and a member that is not
        // readable is replaced by the first id of the permission set. The result is cached as a
        // single member map, or {} when nothing was found.
        Long memId = 0L;
        Member member = null;
        long viewId = dimViewMap.getOrDefault(dimId, 0L);
        if (IDUtils.isNotEmptyLong(defaultValue)) {
            memId = defaultValue;
            member = getModelCacheHelper().getMemberByAnyView(busModelId,dimNum,memId);
        }else {
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            if ("AuditTrail".equalsIgnoreCase(dimNum)) {
                // 稽核轨迹，默认 EntityInput
                member = modelCacheHelper.getMember(dimNum, null, "EntityInput");
            } else if ("ChangeType".equalsIgnoreCase(dimNum)) {
                // 变动类型，默认根节点
                member = modelCacheHelper.getRootMember(dimNum, viewId);
            } else if ("Currency".equalsIgnoreCase(dimNum)) {
                // 币种， 默认人民币
                member = modelCacheHelper.getMember(dimNum, null, "CNY");
            } else if ("DataType".equalsIgnoreCase(dimNum)) {
                // 数据类型， 默认预算
                member = modelCacheHelper.getMember(dimNum, null, "Budget");
            } else if ("Version".equalsIgnoreCase(dimNum)) {
                // 版本，默认 VNone
                member = modelCacheHelper.getMember(dimNum, null, "VNone");
            } else if ("Entity".equalsIgnoreCase(dimNum)) {
                // 主体，默认根节点下排序第1个
                Member rootMember = getModelCacheHelper().getRootMember(dimNum, viewId);
                // The first sorted member below the root is used.
                if (rootMember != null) {
                    List<Member> members = getModelCacheHelper().getMemberSort(dimNum, viewId, rootMember.getNumber(), 20);
                    if (CollectionUtils.isNotEmpty(members)) {
                        member = members.get(0);
                    }
                }
            } else if (!SysDimensionEnum.include(dimNum, true)) {
                // 自定义维度，默认不区分成员
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                // Custom dimensions default to their none member under the view.
                String noneNumber = dimension.getNoneNumber();
                member = modelCacheHelper.getMember(dimNum, viewId, noneNumber);
            } else {
                // 默认为第一选中的成员
                member = setDefaultSingleDim(busModelId, dimId, dimNum, dimViewMap, defaultValue);
            }
        }
        Map<String, String> map = new LinkedHashMap<>(16);
        if (member != null) {
            // 按读权限过滤，无权限时取第一个有权限的成员
            Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds(dimNum, modelId, busModelId, viewId, true);
            // An empty permission set leaves the map empty, so the control starts without a value.
            if(permMemIds != null && !permMemIds.contains(member.getId())){
                if(permMemIds.size() > 0){
                    // Uses the field directly; getModelCacheHelper above has already set it.
                    member = this.modelCacheHelper.getMember(dimNum, viewId, permMemIds.iterator().next());
                    map.put("id", member.getId().toString());
                    map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
                    map.put("number", member.getNumber());
                    map.put("name", member.getName());
                    map.put("pid", "");
                }
            }else {
                map.put("id", member.getId().toString());
                map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
                map.put("number", member.getNumber());
                map.put("name", member.getName());
                map.put("pid", "");
            }
        }
        setCache(ctrlKey, SerializationUtils.toJsonString(map));
    }

    /**
     * Fallback for system dimensions without a fixed default. With a data set view: the given id
     * if it is a data set default member, else the first default. Without one: the given id if it
     * is readable and in the view, else the first readable member of the permission tree. With no
     * match memId stays 0 and the model cache lookup for that id decides the result.
     */
    private Member setDefaultSingleDim(Long busModelId, long dimId, String dimNum, Map<Long, Long> dimViewMap, Long defaultValue) {
        Long memId = 0L;
        Map<Long, DynamicObject> memDysMap = null;
        Long viewId = dimViewMap.getOrDefault(dimId, 0L);
        if (dimViewMap.containsKey(dimId)) {
            // 数据集中包含维度
            memDysMap = ReportQueryHelper.getMemsByDataSet(viewId, dimId);
            // 获取默认成员
            List<DynamicObject> DefDys = ReportQueryHelper.getDefDys(memDysMap);
            List<Long> memIds = DefDys.stream().map(defDy -> defDy.getLong("memid")).collect(Collectors.toList());
            if (memIds.contains(defaultValue)) {
                // 有目标成员且在维度中，设置为目标成员
                memId = defaultValue;
            } else if (memIds.size() > 0) {
                memId = memIds.get(0);
            }
        } else {
            // 数据集中不包含维度
            // 获取有权限的目标成员和所有成员
            Set<Long> memIds = getMemByDimView(dimNum, viewId);
            List<Long> hasPermMembIds = new ArrayList<>(16);
            List<Member> permTreeNode = getPermTreeNode(busModelId, dimNum, hasPermMembIds, viewId);
            // A null tree means no permission at all and gives no member.
            if (permTreeNode == null) {
                // 暂无相关权限
                return null;
            }
            // 所有有权限的与维度关联的成员
            Set<Long> curPermMemIds = new HashSet<>(memIds);
            curPermMemIds.retainAll(hasPermMembIds);
            if (curPermMemIds.contains(defaultValue)) {
                // 有目标成员且有权限，设置为目标成员
                memId = defaultValue;
            } else if (permTreeNode.size() > 0 && curPermMemIds.size() > 0) {
                // 维度树第一个有权限的成员
                Member child = permTreeNode.stream()
                        .filter(node -> (curPermMemIds.contains(node.getId())))
                        .findFirst()
                        .orElse(null);
                if (child != null) {
                    memId = child.getId();
                }
            }
        }
        return getModelCacheHelper().getMember(dimNum, viewId, memId);
    }

    /**
     * For Account the permitted ids are narrowed to the accounts of the data set; the returned
     * member list itself is not narrowed.
     */
    private List<Member> getPermTreeNode(Long busModelId, String dimNum, List<Long> hasPermMembIds, Long viewId) {
        Long modelId = getModelId();
        List<Member> members = ReportQueryHelper.getPermTreeNode(dimNum, hasPermMembIds, busModelId, modelId, viewId);
        String ACCOUNT = "account";
        boolean flag = dimNum.equalsIgnoreCase(ACCOUNT);
        if (flag) {
            // 科目维度另外过滤
            List<Long> accountIds = ReportQueryHelper.getAccountByDataSet(
                    getDataSetId());
            hasPermMembIds.retainAll(accountIds);
        }
        return members;
    }

    /**
     * The key is the cache_tab value plus _nodeid, e.g. tab_dimset_nodeid.
     */
    protected String getCurNodeCacheName() {
        String tabKey = getCache("cache_tab");
        return getCurNodeCacheName(tabKey);
    }

    private String getCurNodeCacheName(String tabKey) {
        // An empty tab key throws KDBizException.
        if (StringUtils.isEmpty(tabKey)) {
            throw new KDBizException(ResManager.loadKDString("查看项为空", "ReportQueryDesigner_12", "epm-eb-formplugin", new Object[0]));
        }
        String result = "";
        result = tabKey + "_nodeid";
        return result;
    }

    /**
     * 根据维度和视图获取维度成员关联
     */
    private Set<Long> getMemByDimView(String dimNum, Long viewId) {
        Set<Long> result = new HashSet<>(16);
        List<Member> members = new ArrayList<>(10);
        // Account members come from the data set rather than the view.
        if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
            // 科目需要特殊处理
            Dimension dimension = getModelCacheHelper().getDimension(dimNum);
            members = dimension.getAllMembersByDataSetId(getDataSetId());
        }else{
            members = getModelCacheHelper().getMembers(viewId, dimNum);
        }
        result = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
        return result;
    }

    /**
     * Reads the mem field of the scheme's entry for the dimension, a comma-separated id list, e.g.
     * "1,2,3" gives [1, 2, 3]. A missing dimension, an empty entry or an empty mem gives an empty
     * list; a non-numeric id throws NumberFormatException.
     */
    private List<Long> getQueryMemIdsByCtrlKey(String ctrlKey, Map<String, Map<String, String>> userQueryScheme) {
        List<Long> memIds = new ArrayList<>(16);
        String dimNum = getDimNumByCtrlKey(ctrlKey);
        if (StringUtils.isEmpty(dimNum) || userQueryScheme == null
                || !userQueryScheme.containsKey(dimNum)
                || userQueryScheme.get(dimNum).size() <= 0) {
            return memIds;
        }
        if (StringUtils.isEmpty(userQueryScheme.get(dimNum).get("mem"))) {
            return memIds;
        }
        List<String> memIdStrs = Arrays.asList(userQueryScheme.get(dimNum).get("mem").split(","));
        memIds = memIdStrs.stream().map(Long::parseLong).collect(Collectors.toList());
        return memIds;
    }

    /**
     * Looks up the key's base form from ReportQueryHelper.getF7BaseKey in the helper's base-key
     * map; an empty string means the key is not a dimension control, which callers treat as
     * nothing to do.
     */
    private String getDimNumByCtrlKey(String ctrlKey) {
        String dimNum = "";
        Map<String, String> baseKeyMap = ReportQueryDesignerHelper.getInstance()
                .getAllF7Map(getModelId(), getDataSetId(), true);
        String baseCtrlKey = ReportQueryHelper.getF7BaseKey(ctrlKey);
        if (baseKeyMap.containsKey(baseCtrlKey)) {
            dimNum = baseKeyMap.get(baseCtrlKey);
        }
        return dimNum;
    }

    /**
     * Default ids for a target report control, only for dimensions present in the mapping. Entity
     * takes ids from the target scheme records' entity numbers, from the record mapping, or from
     * the query scheme, and all are cached as long-number filters. Other dimensions take the
     * mapped ids; several ids, or one non-leaf id, are cached as filters, while a single leaf
     * locks the dimension.
     */
    private List<Long> getTargetMappingMemIdsByCtrlKey(String ctrlKey, Map<String, List<Long>> mappingMap,
                                                       Map<String, Map<String, String>> userQueryScheme, Set<String> needLockDim, Map<Long, Long> dimViewMap) {
        List<Long> memIds = new ArrayList<>(16);
        String dimNum = getDimNumByCtrlKey(ctrlKey);
        if (StringUtils.isEmpty(dimNum)) {
            return memIds;
        }
        Dimension dimension = getModelCacheHelper().getDimension(dimNum);
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getModelId());
        if (mappingMap.containsKey(dimNum)) {
            String pkId = getPkIdFromTargetData();
            if (SysDimensionEnum.Entity.getNumber().equals(dimNum)) {
                // 主体需要特殊处理
                // 三个种情况都需要更新主体缓存
                if(isFromTargetCusReport()){
                    if ("scheme".equals(getTargetFlag())) {
                        DynamicObjectCollection records = QueryServiceHelper.query("bgm_targetschemerecord","id,number,entity", new QFilter(
                                "targetscheme", "=", IDUtils.toLong(pkId)).toArray());
                        if (CollectionUtils.isNotEmpty(records)) {
                            if (dimension != null) {
                                for (DynamicObject record : records) {
                                    String srcEntity = record.getString("entity");
                                    // entity is a comma-separated list of member numbers; numbers
                                    // not found in the view are skipped.
                                    List<String> entityMembers = Arrays.stream(srcEntity.split(",")).collect(Collectors.toList());
                                    for (String number : entityMembers) {
                                        Long viewId = dimViewMap.get(dimension.getId());
                                        Member member = cacheHelper.getMember(dimNum, viewId, number);
                                        if (member != null) {
                                            memIds.add(member.getId());
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without scheme records the user's query scheme supplies the entity
                            // defaults.
                            memIds = getQueryMemIdsByCtrlKey(ctrlKey, userQueryScheme);
                        }
                    } else if ("record".equals(getTargetFlag())) {
                        memIds = mappingMap.get(dimNum);
                    }
                }else{
                    memIds = getQueryMemIdsByCtrlKey(ctrlKey, userQueryScheme);
                }
                if (dimension != null) {
                    setTarDimMemberLongNumberCache(memIds, dimNum, cacheHelper, dimViewMap.get(dimension.getId()));
                }
            } else {
                memIds = mappingMap.get(dimNum);
                if (CollectionUtils.isNotEmpty(memIds)) {
                    if(memIds.size()>1){
                        if (dimension != null) {
                            setTarDimMemberLongNumberCache(memIds, dimNum, cacheHelper, dimViewMap.get(dimension.getId()));
                        }
                    }else {
                        if (dimension != null) {
                            Member structOfMember = cacheHelper.getMember(dimNum, dimViewMap.get(dimension.getId()), memIds.get(0));
                            if (structOfMember != null) {
                                // A single leaf cannot be narrowed further, so the control is
                                // locked instead of filtered.
                                if(structOfMember.isLeaf()){
                                    needLockDim.add(dimNum);
                                }else {
                                    setTarDimMemberLongNumberCache(memIds, dimNum, cacheHelper, dimViewMap.get(dimension.getId()));
                                }
                            }
                        }
                    }
                }
            }
        }
        return memIds;
    }

    /**
     * Writes the long numbers of the members found in the view under cache_tar_ plus the dimension
     * number; addTargetDataFilter turns them into like filters.
     */
    private void setTarDimMemberLongNumberCache(List<Long> memIds, String dimNum, IModelCacheHelper cacheHelper, Long viewId) {
        List<String> longNumbers = new ArrayList<>(memIds.size());
        String tarCacheKey = "cache_tar_" + dimNum;
        for (Long memId : memIds) {
            Member structOfMember = cacheHelper.getMember(dimNum, viewId, memId);
            if (structOfMember != null) {
                longNumbers.add(structOfMember.getLongNumber());
            }
        }
        setCache(tarCacheKey, SerializationUtils.toJsonString(longNumbers));
    }

    /**
     * Builds a layout entry from a data set dimension row, with its control key as sign and the
     * outer panel for the suffix.
     */
    private Map<String, String> getMapByDy(DynamicObject dimDy, String suffix) {
        String panelParent = getCtrlPanelBySuffix(suffix);
        String memberTreeModel = dimDy.getString("membermodel");
        String dimNumber = dimDy.getString("dimnum");
        String ctrKey = ReportQueryDesignerHelper.getInstance()
                .getControlKeyByDimNum(getModelId(), getDataSetId(), dimNumber, suffix);
        return ReportQueryHelper.getDimMap(dimDy.getLong("dimid"),
                dimNumber,
                dimDy.getString("dimname"),
                dimDy.getInt("dseq"),
                memberTreeModel, ctrKey, panelParent);
    }

    /**
     * An unknown suffix gives an empty panel name.
     */
    private String getCtrlPanelBySuffix(String suffix) {
        String panelParent = "";
        if (suffix.equalsIgnoreCase("page")) {
            panelParent = "pagedimpanel1";
        } else if (suffix.equalsIgnoreCase("row")) {
            panelParent = "rowdimpanel1";
        } else if (suffix.equalsIgnoreCase("col")) {
            panelParent = "coldimpanel1";
        }
        return panelParent;
    }

    /**
     * Any sign other than rowdim or coldim gives an empty list.
     */
    private List<String> getDefaultDimsByTargetData(String sign, boolean isLower) {
        List<String> dimList = new ArrayList<>(16);
        if (sign.equals("rowdim")) {
            dimList.add(SysDimensionEnum.Entity.getNumber());
            dimList.add(SysDimensionEnum.Account.getNumber());
        } else if (sign.equals("coldim")) {
            dimList.add(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        if (isLower) {
            dimList = dimList.stream().map(String::toLowerCase).collect(Collectors.toList());
        }
        return dimList;
    }

    private String getPkIdFromTargetData() {
        return (String) this.getView().getFormShowParameter().getCustomParam("targetPkId");
    }

    /**
     * A missing parameter counts as not shared.
     */
    private boolean getIsShareNode() {
        Object isShareNode = this.getView().getFormShowParameter().getCustomParam("isMyShareNode");
        if (isShareNode == null) {
            return false;
        }
        return (Boolean) isShareNode;
    }

    private String getTargetFlag() {
        return (String) this.getView().getFormShowParameter().getCustomParam("targetFlag");
    }

    /**
     * The value defaults to "2" unless the scheme's Metric entry has a non-empty pos; it is cached
     * as metrigroupfield for the metric control entry.
     */
    private void setMetricGroupField(Map<String, Map<String, String>> userQueryScheme) {
        String posVal = "2";
        if (userQueryScheme != null && userQueryScheme.containsKey(SysDimensionEnum.Metric.getNumber())) {
            String pos = userQueryScheme.get(SysDimensionEnum.Metric.getNumber()).get("pos");
            if (!StringUtils.isEmpty(pos)) {
                posVal = pos;
            }
        }
        setCache("metrigroupfield", posVal);
    }

    /**
     * Created once per plugin instance for the page's model and reused after that.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    // 给面板和维度成员设置拖拽
    private void allDrag(IFormView view, Page page) {
        getCache("cache_tab");
        boolean isDrop = true;
        getControl("pagedimpanel1").setDroppable(isDrop);
        getControl("rowdimpanel1").setDroppable(isDrop);
        getControl("coldimpanel1").setDroppable(isDrop);
        // Every rendered dimension control is both draggable and a drop target, so a dimension can
        // be dropped before another one, not only into a panel.
        page.getAreaList().forEach(area -> area.getElementListList().forEach(element -> {
            view.getControl(element.getSign()).setDroppable(isDrop);
            view.getControl(element.getSign()).setDraggable(isDrop);
        }));
    }

    /**
     * 获取缓存运行容器项维度
     *
     * @return 运行容器中的维度
     */
    protected Map<String, Map<String, String>> getPointEntry() {
        // Returns the layout as a new map each time, so callers can change it without touching the
        // cache until they write it back.
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        String pointEntry = getCache("allPoint");
        // Falls back to the allPoint show parameter, then to deriving the layout from the template
        // parameter; whichever is found is cached. An empty map comes back when nothing is
        // available.
        if (pointEntry == null) {
            pointEntry = (String) getFormCustomParam("allPoint");
        }
        if (pointEntry==null && getTemplateModelFromShowParam()!=null){
            ReportQueryDesignerHelper instance = ReportQueryDesignerHelper.getInstance();
            result = instance.getPointEntryFromTemplateModel(getTemplateModelFromShowParam(),getDataSetId());
            setCache("allPoint", SerializationUtils.toJsonString(result));
        } else  {
            if (!StringUtils.isEmpty(pointEntry)) {
                result = SerializationUtils.fromJsonString(pointEntry, Map.class);
                setCache("allPoint", pointEntry);
            }
        }
        return result;
    }

    private List<Map<String, String>> getPointEntry(String panel) {
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        // An empty layout throws KDBizException instead of returning an empty list.
        if (pointEntry.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("面板维度获取失败，请重新进入页面。", "ReportQueryDesigner_13", "epm-eb-formplugin", new Object[0]));
        }
        List<Map<String, String>> dimList = new ArrayList<>(10);
        for (Map.Entry<String, Map<String, String>> entry : pointEntry.entrySet()) {
            String key = entry.getKey();
            Map<String, String> dimInfo = entry.getValue();
            // Filters by key suffix, so row keeps keys ending in row, including ebf7_metric_row.
            if (key.endsWith(panel)) {
                dimList.add(dimInfo);
            }
        }
        return dimList;
    }

    /**
     * 获取数据集所有维度
     * 缺少科目或指标时从业务模型维度中补充
     *
     * @param modelId   模型id
     * @param dataSetId 数据集id
     * @return 按小写维度编码分组的维度
     */
    private Map<String, List<DynamicObject>> getDataSetDimDysMap(Long modelId, Long dataSetId) {
        QFilter dimFilter = new QFilter("id", "=", dataSetId);
        String dimFields = "entryentity.datasetdim.id as dimid," +
                "entryentity.datasetdim.number as dimnum," +
                "entryentity.datasetdim.name as dimname," +
                "entryentity.datasetdim.membermodel as membermodel," +
                "entryentity.datasetdim.version as version," +
                "entryentity.datasetdim.dseq as dseq";
        DynamicObjectCollection dataSetDimDys = QueryServiceHelper.query("eb_dataset", dimFields, new QFilter[]{dimFilter});
        // A data set without dimensions raises KDBizException.
        if (dataSetDimDys == null || dataSetDimDys.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请检查数据集维度是否为空。", "ReportQueryDesigner_14", "epm-eb-formplugin", new Object[0]));
        }
        // Grouped by lower-cased number, so lookups use keys such as account and metric.
        Map<String, List<DynamicObject>> dataSetDimDysMap = dataSetDimDys.stream()
                .collect(Collectors.groupingBy(dimDy -> dimDy.getString("dimnum").toLowerCase()));
        String ACCOUNT = "account";
        // When either Account or Metric is missing, both entries are overwritten from
        // epm_dimension rows of this model with status C and enable 1; one not found there maps to
        // null and is skipped later.
        if (!dataSetDimDysMap.containsKey(ACCOUNT) || !dataSetDimDysMap.containsKey("metric")) {
            List<QFilter> filters = new ArrayList<>(16);
            List<String> dimList = new ArrayList<>(16);
            dimList.add("Account");
            dimList.add("Metric");
            filters.add(new QFilter("number", "in", dimList));
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", "1"));
            filters.add(new QFilter("model", "=", modelId));
            String accountFields = "id as dimid,number as dimnum,name as dimname,dseq,membermodel as membermodel,'' as version ";
            DynamicObjectCollection otherDimDys = QueryServiceHelper.query("epm_dimension", accountFields, filters.toArray(new QFilter[0]));
            Map<String, List<DynamicObject>> otherDimDysMap = otherDimDys.stream()
                    .collect(Collectors.groupingBy(dimDy -> dimDy.getString("dimnum").toLowerCase()));
            dataSetDimDysMap.put("account", otherDimDysMap.get("account"));
            dataSetDimDysMap.put("metric", otherDimDysMap.get("metric"));
        }
        return dataSetDimDysMap;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The form works on a clone of the original entity type; bindCtrlMapping then adds and
            // removes properties on that clone.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }



    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // The dynamic ebf7 keys are resolved here: text edits with this plugin as click listener
        // for row and column keys, base data edits for page keys.
        if (key.startsWith("ebf7")) {
            if(key.endsWith("row") || key.endsWith("col")) {
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else if(key.endsWith("page")) {
                BasedataEdit edit = new BasedataEdit();
                edit.setKey(e.getKey());
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                e.setControl(edit);
            }
        }
    }


    /**
     * 行列区段中的维度f7选中返回方法
     */
    private void analyseRange(String oldCacheF7Key, List<Map<String, String>> selectDimInfo, Long viewId) {
        // Selections are normalised against the model cache before display and caching.
        List<Map<String, String>> result = getMultiSelectF7ReturnValue(selectDimInfo, oldCacheF7Key, viewId);
        if(ReportQueryHelper.checkControlKey(oldCacheF7Key)){   //行列部分包含,普通部分不包含
            //前端界面展示
            List<String> list = new ArrayList<>(result.size());
            String displayText;
            for (Map<String, String> map : result) {
                // Scope names are appended for every scope other than ONLY, matching
                // initRowColDimData.
                RangeEnum scope = RangeEnum.getRangeByVal(map.get("scope"));
                //只有 包含|同|曾，才写入后缀
                if(scope != null && scope != RangeEnum.ONLY){
                    list.add(map.get("name") + scope.getName());
                }else{
                    list.add(map.get("name"));
                }
            }
            displayText = String.join(",",list);
            //区别行列f7选择之间的区别
            String curRowColTabKey = getCurRowColTabKey(oldCacheF7Key.endsWith("_row"));
            //带分区的全局唯一标识: 必须包括 curTabKey:行列中的当前分区
            String cacheF7ValueKey = getCurPartF7Key(oldCacheF7Key, curRowColTabKey);
            // The previous value is kept under key_old for the restore in propertyChanged.
            String oldCache  = this.getCache(cacheF7ValueKey);
            //界面原始数据缓存中数据
            this.setCache(cacheF7ValueKey + "_old",oldCache);
            this.setCache(cacheF7ValueKey, SerializationUtils.toJsonString(result));

            Object value = this.getModel().getValue(oldCacheF7Key);
            if(value instanceof String && displayText.equals(value)){
                //多加一个看不见的空格，不然单改变text，后面发起的点击事件有概率拦截不住
                displayText += " ";
            }
            this.getModel().setValue(oldCacheF7Key, displayText);
        }
    }

    /**
     * All designer state is stored in this view's page cache through these wrappers.
     */
    private void setCache(String key, String value) {
        this.getPageCache().put(key, value);
    }

    protected String getCache(String key) {
        return this.getPageCache().get(key);
    }

    private void clearCache(String cacheKey) {
        this.getPageCache().remove(cacheKey);
    }

    /**
     * The model id is read from the cache, or from the model show parameter on first use and then
     * cached; the parameter must be present.
     */
    @Override
    public Long getModelId() {
        String modelId = this.getCache("model");
        if (modelId == null) {
            modelId = this.getView().getFormShowParameter().getCustomParam("model").toString();
            this.setCache("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }
    /**
     * The data set id is read from the cache, or from the dataset show parameter on first use;
     * many cache keys embed this id, so changing the cached data set switches them all.
     */
    protected Long getDataSetId() {
        //获取数据集
        String dataset = this.getCache("dataset");
        if (dataset == null) {
            dataset = this.getView().getFormShowParameter().getCustomParam("dataset").toString();
            this.setCache("dataset", dataset);
        }
        return IDUtils.toLong(dataset);
    }

    /**
     * 缓存行分部或者列分部中的所有分部标识key：如 rowpart1、colpart2
     * @param isRow  是否是行分部
     * @param tabKeys 分部标识key
     */
    @Override
    public void cachePartTabKeys(boolean isRow, List<String> tabKeys){
        Long dataSetId = this.getDataSetId();
        if(isRow){
            // Keys embed the data set id, e.g. all_row_part_keys123 for data set 123.
            this.setCache("all_row_part_keys" + dataSetId, SerializationUtils.toJsonString(tabKeys));
        }else{
            this.setCache("all_col_part_keys" + dataSetId, SerializationUtils.toJsonString(tabKeys));
        }
    }

    /**
     * 缓存当前分部下的所有的选择f7框的key，以便于后续的展现
     * @param curPartTabKey 分部标识：rowpart1或者colpart2....
     * @param curPartF7Keys 分部下的全部F7框的key
     */
    @Override
    public void cacheCurPartF7Keys(String curPartTabKey, List<String> curPartF7Keys){
        Long dataSetId = this.getDataSetId();
        // Stored under tab key plus data set id, e.g. rowpart1123 for rowpart1 and data set 123.
        this.setCache(curPartTabKey + dataSetId, SerializationUtils.toJsonString(curPartF7Keys));
    }

    /**
     * 获取当前分部下的所有的选择f7框的key，后续移入和移除维度需要用到，
     * @param curPartTabKey 当前分部key
     * @return  当前分部下的所有的选择f7框的key
     */
    @Override
    public List<String> getCurPartF7Keys(String curPartTabKey){
        Long dataSetId = this.getDataSetId();
        // An empty list comes back when nothing is cached for the tab.
        String cache = this.getCache(curPartTabKey + dataSetId);
        if(cache != null){
            return SerializationUtils.fromJsonString(cache, List.class);
        }
        return new ArrayList<>(10);
    }

    /**
     * 移出ctrlKey维度后，对行列各个分区的缓存信息，进行更新
     * @param ctrlKey 移出的ctrlKey
     */
    @Override
    public void updateRowColPartAfterMoveOut(String ctrlKey){
        // A key ending in _row affects the row partitions; any other key the column partitions.
        boolean isRow = ctrlKey.endsWith("_row");
        //所有的分区tabKey
        List<String> tabKeys = this.getRowColPartTabKeys(isRow);
        for(String tabKey : tabKeys){
            //当前获取分部下的所有的选择f7框的key
            List<String> curPartF7Keys = this.getCurPartF7Keys(tabKey);
            String curPartF7Key = this.getCurPartF7Key(ctrlKey, tabKey);
            //从当前分区的缓存f7key中，移除该ctrlkey
            curPartF7Keys.removeIf(e -> e.equals(curPartF7Key));
            //更新当前分区缓存，后续移除维度，需要用到
            this.cacheCurPartF7Keys(tabKey, curPartF7Keys);
            //清理当前分区下的缓存，后续移入维度，需要用到（之前缓存的数据）
            this.clearCache(curPartF7Key);
            //清理分区下当前维度的viewId缓存
            this.clearCurPartDimViewId(curPartF7Key);
        }
    }

    /**
     * 移入ctrlkey后，更新行列各个分区的缓存信息
     * @param ctrlKey 移入ctrlKey
     */
    @Override
    public void updateRowColPartAfterMoveIn(String ctrlKey){
        // The new key is only appended to each tab's key list; callers copy selections into the
        // caches beforehand.
        boolean isRow = ctrlKey.endsWith("_row");
        List<String> tabKeys = this.getRowColPartTabKeys(isRow);
        for(String tabKey : tabKeys){
            String newPartF7Key = this.getCurPartF7Key(ctrlKey, tabKey);
            List<String> curPartF7Keys = this.getCurPartF7Keys(tabKey);
            //最新的分区下的缓存key
            curPartF7Keys.add(newPartF7Key);
            //更新当前分区缓存，后续移除维度，需要用到
            this.cacheCurPartF7Keys(tabKey, curPartF7Keys);
        }
    }

    /**
     * 删除行分区或者列分区
     * @param isRowPart 是否是行分区
     * @param toDelPartKey 需要删除分区的key
     */
    @Override
    public void delRowColPart(boolean isRowPart, String toDelPartKey) {
        String tabControlKey = isRowPart ? "rowtabap" : "coltabap";
        //所有的行分区或者列分区的key集合
        List<String> tabKeys = this.getRowColPartTabKeys(isRowPart);
        //获取行列分区容器
        Tab tab = this.getControl(tabControlKey);
        // A key without part is not a partition tab and is refused.
        if(StringUtil.isEmptyString(toDelPartKey) || !toDelPartKey.contains("part")){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分区，再进行操作。", "ReportQueryDesigner_15", "epm-eb-formplugin"));
            return;
        }
        // Closing is refused when no more than getPartMinSize() tabs exist.
        if(tabKeys.size() <= getPartMinSize()){
            this.getView().showTipNotification(ResManager.loadResFormat("请保留至少%1个分区，无法继续关闭。", "ReportQueryDesigner_16", "epm-eb-formplugin", getPartMinSize()));
            return;
        }
        // The tab is removed, the strip redrawn from the remaining keys with the last one
        // selected, and the closed partition's cached selections dropped before the shorter list
        // is cached.
        tab.deleteControls(new String[]{toDelPartKey});
        tabKeys.remove(toDelPartKey);
        //按剩余分区重建页签
        this.toAddNewTab(tabKeys, isRowPart);
        this.clearCurPartCache(toDelPartKey);
        this.cachePartTabKeys(isRowPart, tabKeys);
    }

    /**
     * Closes several partitions at once, refusing when fewer than getPartMinSize() would remain;
     * an empty list does nothing.
     */
    public void delMultiRowColPart(boolean isRowPart, List<String> keys) {
        if(CollectionUtils.isEmpty(keys)){
            return;
        }
        String tabControlKey = isRowPart ? "rowtabap" : "coltabap";
        //所有的行分区或者列分区的key集合
        List<String> tabKeys = this.getRowColPartTabKeys(isRowPart);
        //获取行列分区容器
        Tab tab = this.getControl(tabControlKey);
        List<String> toDelPartKeys = new ArrayList<>(10);
        for ( String id : keys) {
            toDelPartKeys.add(id);
        }
        if (toDelPartKeys.size() == 0) {
            return;
        }
        if(tabKeys.size() - toDelPartKeys.size() < getPartMinSize()){
            this.getView().showTipNotification(ResManager.loadResFormat("请保留至少%1个分区，不允许全部关闭。", "ReportQueryDesigner_18", "epm-eb-formplugin", getPartMinSize()));
            return;
        }
        tab.deleteControls(toDelPartKeys.toArray(new String[0]));
        tabKeys.removeAll(toDelPartKeys);
        this.toAddNewTab(tabKeys, isRowPart);
        for (String toDelPartKey : toDelPartKeys) {
            this.clearCurPartCache(toDelPartKey);
        }
        this.cachePartTabKeys(isRowPart, tabKeys);
    }

    /**
     * Deletes every tab of one side; beforePropertyChanged calls it while the old data set's keys
     * can still be read.
     */
    public void clearRowColPart(boolean isRowPart) {
        String tabControlKey = isRowPart ? "rowtabap" : "coltabap";
        List<String> tabKeys = this.getRowColPartTabKeys(isRowPart);
        Tab tab = this.getControl(tabControlKey);
        List<String> toDelPartKeys = new ArrayList<>(10);
        if (tabKeys.size() == 0) {
            return;
        }
        tab.deleteControls(tabKeys.toArray(new String[0]));
        tabKeys.removeAll(toDelPartKeys);
        for (String toDelPartKey : toDelPartKeys) {
            this.clearCurPartCache(toDelPartKey);
        }
        this.cachePartTabKeys(isRowPart, tabKeys);
    }


    /**
     * 向行分区或者列分区要增加行或者列分区
     *
     * @param isRow 是否是行分区
     */
    @Override
    public void addRowColPart(boolean isRow) {
        //获取所有的行分区或者列分区的key集合
        List<String> allRowOrColTabKeys = this.getRowColPartTabKeys(isRow);
        // Adding is refused once getPartMaxSize() tabs exist.
        if(allRowOrColTabKeys.size() >= this.getPartMaxSize()){
            this.getView().showTipNotification(ResManager.loadResFormat("最多可增加%1个分区。","ReportQueryDesigner_17","epm-eb-formplugin", getPartMaxSize()));
            return;
        }
        //获取行或者列分区下的最后一个分区key
        String lastPartKey = allRowOrColTabKeys.get(allRowOrColTabKeys.size() - 1);
        //获取最后一个分区的序号
        String lastPartIndex = lastPartKey.substring(7);
        String pre_rowColPart = isRow ? "rowpart" : "colpart";
        //新增行部分或者列分部partNumber增加1,避免分部重复
        String newPartKey = pre_rowColPart + (Integer.parseInt(lastPartIndex) + 1);
        // The new key is cached before its caches are copied, so getRowColPartTabKeys already
        // lists it.
        allRowOrColTabKeys.add(newPartKey);
        //新增分区并选中
        this.toAddNewTab(allRowOrColTabKeys, isRow);
        //缓存当前分区的标识
        this.cachePartTabKeys(isRow, allRowOrColTabKeys);
        //更新行分区或者列分区
        this.updateRowColPartAfterAddPart(isRow, newPartKey, lastPartKey);
        //更新分区后，进行一次提交
        click(new ClickEvent(this.getControl("btn_ok")));
    }

    /**
     * 行列分部增加分区后，进行缓存的更新
     * @param isRowPart 是否是行部分
     * @param newPartKey 新分区标识
     * @param lastPartKey 新分区前一个分区
     */
    @Override
    public void updateRowColPartAfterAddPart(boolean isRowPart, String newPartKey, String lastPartKey){
        //先获取上一个分区下的f7Key集合
        List<String> lastPartF7Keys = this.getCurPartF7Keys(lastPartKey);
        // The new partition starts as a copy of the previous one: each cached selection and view
        // id is copied under the new tab key, and the field shows the names since the new tab is
        // selected.
        List<String> newPartF7Keys = new ArrayList<>(10);
        //行取行面板，列取列面板
        String rowColPartPanel = isRowPart ? "rowdimpanel1" : "coldimpanel1";
        long dataSetId = this.getDataSetId();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        for(String lastPartF7Key : lastPartF7Keys){
            //新分区f7Key缓存,用于后续的行列维度移动至普通维度的
            String newPartF7Key = lastPartF7Key.replace(lastPartKey, newPartKey);
            //去掉分区后缀，得到最外层的f7Key
            String f7Key = lastPartF7Key.replace("_" + lastPartKey, "");
            // For example ebf7_x_row_rowpart1 becomes ebf7_x_row_rowpart2 for the new partition,
            // and ebf7_x_row is the field key.
            newPartF7Keys.add(newPartF7Key);
            //查询缓存中是否存在上个分区的数据, 将上一个分区的选择的维度设置到新分区。
            String cacheValue = this.getCache(lastPartF7Key);
            // Names are joined without scope suffixes here.
            if(StringUtils.isNotEmpty(cacheValue)){
                List<Map<String, String>> dimMaps = SerializationUtils.fromJsonString(cacheValue, List.class);
                List<String> memNames = dimMaps.stream().map(mem -> mem.get("name")).collect(Collectors.toList());
                //切换分区默认展示
                dataEntity.set(f7Key, String.join(",", memNames));
                //同时，同步f7分区f7ky缓存
                this.setCache(newPartF7Key, cacheValue);
            }
            //缓存该分区下，该实际维度的视图Id，用于后续的移入
            Long dimViewId = this.getDimViewId(lastPartF7Key, this.getDimNumByCtrlKey(f7Key), dataSetId);
            // The view id is copied even when there was no selection, so the new partition uses
            // the same view.
            this.cacheCurPartDimViewId(newPartF7Key, dimViewId);
        }
        //更新界面，重新展示行列维度中的数据
        this.getView().updateView(rowColPartPanel);
        //更新缓存各个分区下的f7Key集合
        this.cacheCurPartF7Keys(newPartKey, newPartF7Keys);
    }

    /**
     * Rebuilds the whole tab strip from the key list: one page per key, a busy tip added, then the
     * last key selected and activated. The list must hold at least one key.
     */
    private void toAddNewTab(List<String> rowColPartTabKeys, boolean isRowPart) {
        Tab tabEdit = this.getControl("coltabap");
        if (isRowPart) {
            tabEdit = this.getControl("rowtabap");
        }
        TabAp tabap = new TabAp();
        tabap.setKey(tabEdit.getKey());
        tabap.setGrow(0);
        for (int i = 0; i < rowColPartTabKeys.size(); i++) {
            String tabKey = rowColPartTabKeys.get(i);
            TabPageAp page = createNewTabPageAp(tabKey, isRowPart, i + 1, rowColPartTabKeys.size());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。","ReportQueryProcess_52","epm-eb-formplugin"));
        features.put("busyTip",busyTips);
        this.getView().updateControlMetadata(tabap.getKey(), features);
        tabEdit.selectTab(rowColPartTabKeys.get(rowColPartTabKeys.size() - 1));
        tabEdit.activeTab(rowColPartTabKeys.get(rowColPartTabKeys.size() - 1));

        //多分区时，才可以单独关闭分区
        Map<String, Object> closeMap = new HashMap<>(16);
        // Tabs get a close button only when more than one remains.
        closeMap.put("closable", rowColPartTabKeys.size() > 1);
        rowColPartTabKeys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));
    }

    /**
     * 切换当前分区，设置行列维度，并对普通维度展示进行更新：保证行列维度多个分部公用
     * @param selectedPartKey 选中分区key
     */
    @Override
    public void switchRowColPart(String selectedPartKey){
        //更换分区后行列面板均需要更新
        String rowColPanel = selectedPartKey.contains("row") ? "rowdimpanel1" : "coldimpanel1";
        //初始化普通维度--重新设置实体参数：如包括：column,row,page,sheets
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Fields of the selected side are set to the selected tab's names, e.g. switching to
        // colpart2 shows each column field's colpart2 selection, or empty text when none is
        // cached.
        Map<String, Map<String, String>> allDimMap = this.getPointEntry();
        List<Map<String, String>> valueList = new ArrayList<>(allDimMap.values());
        DataEntityPropertyCollection propertyCollection = dataEntity.getDataEntityType().getProperties();
        for (Map<String, String> map : valueList) {
            //只处理实体中存在的字段
            String key = map.get("sign");
            if(!propertyCollection.containsKey(key)){
                continue;
            }
            //获取其在当前分部上的缓存key
            String curPartF7Key = key + "_" + selectedPartKey;
            // Only dimensions on the side of the selected tab are updated; the side is chosen by
            // whether the key contains row.
            if (rowColPanel.equals(map.get("panel"))){
                List<String> memNames = new ArrayList<>(10);
                if(StringUtils.isNotEmpty(this.getCache(curPartF7Key))){
                    List<Map<String, String>> dimMaps = SerializationUtils.fromJsonString(this.getCache(curPartF7Key), List.class);
                    //将当前分区的配置，赋予维度显示。
                    for(Map<String,String> entity : dimMaps){
                        RangeEnum scope = RangeEnum.getRangeByVal(String.valueOf(entity.get("scope")));
                        //只有 包含|同|曾，才写入后缀
                        if(scope != null && scope != RangeEnum.ONLY){
                            memNames.add(entity.get("name") + scope.getName());
                        }else{
                            memNames.add(entity.get("name"));
                        }
                    }
                }
                // The text is set on the data entity directly and shown by the panel refresh
                // below.
                dataEntity.set(key, kd.epm.eb.common.utils.StringUtils.join(memNames, ","));
            }
        }
        //更新界面，重新展示行列维度中的数据
        this.getView().updateView(rowColPanel);
    }

    /**
     * 用于获取行列维度，不同分区上的 缓存key
     * @param ctrlKey 控件key：行列的 F7控件key
     * @param tabKey 分区key
     * @return 缓存key
     */
    @Override
    public String getCurPartF7Key(String ctrlKey, String tabKey){
        return  ctrlKey + "_" + tabKey;
    }

    /**
     * 获取行列的当前选中分区
     * @param isRowPartTab 是否是行分区
     */
    @Override
    public String getCurRowColTabKey(boolean isRowPartTab){
        if(isRowPartTab){
            Tab tab = this.getControl("rowtabap");
            return tab.getCurrentTab();
        }
        Tab tab = this.getControl("coltabap");
        return tab.getCurrentTab();
    }

    /**
     * 清空、初始化当前分区下的缓存信息
     * @param curPartTabKey 当前分区的标识
     */
    @Override
    public void clearCurPartCache(String curPartTabKey){
        //先获取当前分部的缓存key集合
        List<String> curPartF7Keys = this.getCurPartF7Keys(curPartTabKey);
        //批量移除，并更新至缓存
        this.getPageCache().batchRemove(curPartF7Keys);
    }

    /**
     * 获取行分部或者列分部的全部标识key
     * @param isRow 是否是行分部
     * @return 全部行列的全部分部标识key
     */
    @Override
    public List<String> getRowColPartTabKeys(boolean isRow) {
        Long dataSetId = this.getDataSetId();
        //用户初始化，全部分部为空的请求
        List<String> allTabKeys = new ArrayList<>(10);
        String allPartTabKeys = this.getCache("all_col_part_keys" + dataSetId);
        if(isRow){
            allPartTabKeys = this.getCache("all_row_part_keys" + dataSetId);
        }
        // Each call returns a new list, so callers may add to or remove from it before caching it
        // again.
        if(allPartTabKeys != null){
            return SerializationUtils.fromJsonString(allPartTabKeys, List.class);
        }else{
            return allTabKeys;
        }
    }

    /**
     * View ids go under key plus viewId, e.g. ebf7_x_row_rowpart1viewId; a null id leaves any old
     * value in place.
     */
    private void cacheCurPartDimViewId(String curPartCacheF7Key, Object viewId) {
        if (viewId != null) {
            this.setCache(curPartCacheF7Key + "viewId", String.valueOf(viewId));
        }
    }

    private void clearCurPartDimViewId(String dimViewRowColCacheKey) {
        this.clearCache(dimViewRowColCacheKey + "viewId");
    }

    private boolean isFloatShow() {
        return ShowType.Floating == this.getView().getFormShowParameter().getOpenStyle().getShowType();
    }

    @Override
    public void tabClose(TabCloseEvent tabCloseEvent) {
        // When the event carries no keys, the ids stashed by the closeTabs custom event are used
        // and the stash cleared.
        List<String> tabKeys = tabCloseEvent.getTabKeys();
        if(CollectionUtils.isEmpty(tabKeys)) {
            String needCloseId = getCache("needCloseId");
            if(StringUtils.isNotEmpty(needCloseId)) {
                tabKeys = JSONObject.parseObject(needCloseId, List.class);
            }
            clearCache("needCloseId");
        }
        // The source tab's key decides the side; after closing, btn_ok rebuilds the report from
        // the remaining partitions.
        Tab tab = (Tab) tabCloseEvent.getSource();
        delMultiRowColPart("rowtabap".equals(tab.getKey()), tabKeys);
        // 关闭分区后，重新提交一次
        click(new ClickEvent(this.getControl("btn_ok")));
    }
}

package kd.epm.eb.formplugin.report.designer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;

import org.apache.commons.collections4.CollectionUtils;

public class ReportQueryDesigner extends AbstractFormPlugin implements CommonMethod, DynamicPage, SubPage, IReportQueryDesigner, BeforeF7SelectListener, ReportQueryDesignerConstant, TabCloseListener {

    private static final Log log = LogFactory.getLog(ReportQueryDesigner.class);


    private List<IDimension> allDims = new ArrayList<>(16);

    private EntityMetadata entityMeta = null;

    private IModelCacheHelper modelCacheHelper;

    @Override
    public void initialize() {
        super.initialize();
        setAllDims(false);
        bindCtrlMapping();
    }

    @Override
    public void sendMsg(IFormView currView, CommandParam cmd) {
        IFormView parentView = currView.getParentView();
        FormViewPluginProxy proxy = (FormViewPluginProxy) parentView.getService(FormViewPluginProxy.class);
        proxy.getPlugIns().forEach(e -> {
            // Only MainPage plugins of the parent view get the message, except the query list
            // plugin, which is skipped by class name; renaming that class silently makes it
            // receive the message too.
            if (MainPage.class.isAssignableFrom(e.getClass()) && !"kd.epm.eb.formplugin.report.query.QueryListPlugin".equals(e.getClass().getName())) {
                ((MainPage) e).dispatchMsg(parentView, cmd);
            }
        });
        // The parent view only sees the updates made by the dispatched plugins after this form
        // action is sent to it, so it has to run after the dispatch loop.
        currView.sendFormAction(parentView);
    }

    private void bindCtrlMapping() {
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        if (entityMeta == null) {
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                    MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);

            entityMeta =  (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        }

        // Every property except dataset and dataset_id is removed before the dimension fields are
        // added, so repeated initialization rebuilds the dynamic fields from a clean set instead
        // of stacking duplicates.
        props.removeIf(e -> !"dataset".equals(e.getName()) && !"dataset_id".equals(e.getName()));
        // 行列维度建文本控件，页面维度建基础资料F7
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        pointEntry.values().forEach(dimInfo -> {

            String f7Key = dimInfo.get("sign");
            // The suffix of the sign decides the control type: "row" and "col" get text fields in
            // their panels, "page" gets a basedata F7, and any other suffix gets no control.
            if (f7Key.endsWith("row") || f7Key.endsWith("col")) {
                String panel = f7Key.endsWith("row") ? "rowdimpanel" : "coldimpanel";
                addTextFieldToMainEntity((Container) getControl(panel), mainEntityType, entityMeta, f7Key, getModel(), getView());
            } else if (f7Key.endsWith("page")) {
                DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("pagedimpanel"), mainEntityType, f7Key, dimInfo.get("entity"), getModel(), getView());
            }
        });
    }



    private void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity,
                                          EntityMetadata entityMeta, String fieldKey,
                                          IDataModel model, IFormView view){
        TextProp fieldprop = new TextProp();
        fieldprop.setName(fieldKey);
        // The property must be on the main entity before the control is built, or the model has
        // nowhere to store the field's value.
        targetEntity.addProperty(fieldprop);

        // For an entry grid the field also has to be added to the entry row type, because grid
        // cells are bound to the row entity and not the main entity.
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
        // The text field is registered in the entity metadata so that the runtime control built
        // from the FieldAp can resolve its field.
        entityMeta.getItems().add(textFiled);

        field.setField((Field) textFiled);

        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setCache("cache_tab", (String) getFormCustomParam("cache_tab"));
        setCache(getCurNodeCacheName(), (String) getFormCustomParam(getCurNodeCacheName()));
        // The dataset selector is disabled when isDataEable is true, so the switch runs opposite
        // to the method's name.
        getView().setEnable(!isDataEable(), "dataset");

        refreshPage();
    }


    private void loadPageInfo() {
        boolean isNeedInitData = isNeedInitData();
        if (isNeedInitData) {
            loadDatasetDimData();
        } else {
            ITemplateModel templateModel = getTemplateModelFromShowParam();
            loadPageInfoByTemplateModel(templateModel);
        }
    }

    protected void loadPageInfoByTemplateModel(ITemplateModel templateModel) {
        // A template must have at least one row partition and one column partition; null or empty
        // settings stop the report from opening.
        if (templateModel == null || templateModel.getPartitionSetting() == null ||
                (templateModel.getPartitionSetting().getColPartition().size() == 0) || (templateModel.getPartitionSetting().getRowPartition().size() == 0)) {
            throw new KDBizException(ResManager.loadKDString("\u6a21\u677f\u672a\u8bbe\u7f6e\u884c\u5206\u533a\u6216\u8005\u5217\u5206\u533a\uff0c\u4e0d\u53ef\u6253\u5f00\u62a5\u8868\u3002", "ReportQueryDesigner_0", "epm-eb-formplugin", new Object[0]));
        }

        // 根据模板设置行分区 和 列分区
        buildPartitionInfo(templateModel, true);
        // The row partitions are built before the column partitions, and the dimension check runs
        // after both, so the partition caches are filled before checking.
        buildPartitionInfo(templateModel, false);
        // 校验模板维度
        ReportQueryDesignerHelper.getInstance().checkDimensionisAll(templateModel);

        // 设置页面维度的缓存
        List<IPageDimensionEntry> pageDimList = templateModel.getPagemembentry();
        buildPageDimPanelInfo(templateModel, pageDimList);

        // 添加tab页
        toAddNewTab();
    }

    protected void toAddNewTab() {
        toAddNewTab(getRowColPartTabKeys(true), true);
        toAddNewTab(getRowColPartTabKeys(false), false);
    }

    private void initPageData() {
        initDataset();
        loadDimPanelData();
        loadPartitionData();
        executeLock();
    }

    private void initDataset() {
        Long dataSetId = getDataSetId();
        // With no dataset chosen, the model's default dataset is used and its id is cached; with
        // no default either, opening fails.
        if (IDUtils.isNull(dataSetId)) {
            DynamicObject dynamicObject = DataSetServiceHelper.loadDefault(getModelId());
            if (null == dynamicObject) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6570\u636e\u96c6\u3002", "ReportQueryDesigner_20", "epm-eb-formplugin", new Object[0]));
            }
            getModel().setValue("dataset", dynamicObject);
            setCache("dataset", String.valueOf(dynamicObject.getString("id")));
        } else {
            // Setting the value inside beginInit/endInit keeps the change from firing
            // property-changed handlers while the existing dataset is restored.
            getModel().beginInit();
            getModel().setValue("dataset", dataSetId);
            getModel().endInit();
        }
    }

    private void executeLock(){
        Set<String> needLockDims = getNeedLockDims();
        // Locking only applies to target custom reports. Each dimension control is enabled unless
        // its number is in the lock set, so an empty set enables them all.
        if (isFromTargetCusReport() && needLockDims != null) {
            Map<String, Map<String, String>> pointEntry = getPointEntry();
            for (Map.Entry<String, Map<String, String>> entry : pointEntry.entrySet()) {
                Map<String, String> dimInfo = entry.getValue();
                String dimNumber = dimInfo.get("number");
                getView().setEnable(!needLockDims.contains(dimNumber), dimInfo.get("sign"));
            }
        }
    }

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
            String f7Key = allF7Map.get(dimNumber);
            Long dimViewId = templateModel.getDimemsionViews().get(dimNumber);
            // Only the first member is used as the page dimension's value. Members without read
            // permission or missing from the view are skipped, which leaves that F7's cache
            // untouched.
            if (CollectionUtils.isNotEmpty(members) && members.size() > 0) {
                IDimensionMember member = members.get(0);

                Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModelId, dimViewId, true);
                // A null permission set means no restriction, so the member is kept.
                if (permMemIds != null && !permMemIds.contains(member.getId())) {
                    continue;
                }
                if (modelCacheHelper.getMember(dimNumber, dimViewId,members.get(0).getId()) == null) {
                    continue;
                }
                Map<String, String> map = new LinkedHashMap<>(16);
                map.put("id", member.getId().toString());
                // A page member is always cached with the ONLY scope and an empty pid, whatever
                // scope the template stored.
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
     * Builds the cache for each partition of one axis. Tab keys are numbered from 1 (rowpart1,
     * colpart1, …), while the view lookup uses a 0-based code, so tab rowpart2 reads the view of
     * "r1".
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
        int i = 0;
        for (RowColPartition rowColPartition : rowColPartitions) {
            i++;
            String rowColPartTabKey = pre_part + i;
            rowColTabKeys.add(rowColPartTabKey);

            List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
            List<IMetricDimMmeber> metricDimMmebers = rowColPartition.getMetricDimMmebers();
            // A partition with no dimension entries still takes a tab key and a number, but gets
            // no F7 cache entries.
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

                // Members are removed in place below, so a non-empty list from the template entry
                // is changed directly.
                List<IDimensionMember> members = new ArrayList<>(10);
                if (CollectionUtils.isNotEmpty(iRowColDimensionEntry.getMembers())) {
                    members = iRowColDimensionEntry.getMembers();
                }

                Iterator<IDimensionMember> iterator = members.iterator();

                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

                Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimNumber,
                        isRowPart ? "r" + (i - 1) : "c" + (i - 1));
                Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModel, viewId, true);

                while (iterator.hasNext()) {
                    IDimensionMember next = iterator.next();
                    String type = RangeF7PropertyCataEnum.Member.getIndex();

                    // 成员自带类型时以其为准
                    if (StringUtils.isNotEmpty(((DefaultDimMember) next).getType())) {
                        type = ((DefaultDimMember) next).getType();
                    }

                    // 校验成员
                    if (RangeF7PropertyCataEnum.Member.getIndex().equals(type)
                            && ((permMemIds != null && !permMemIds.contains(next.getId()))
                            || orCreate.getMember(dimNumber, viewId, next.getNumber()) == null)) {
                        // A plain member is dropped if it lacks read permission or cannot be found
                        // by number in the dimension view.
                        iterator.remove();
                    }
                }

                String f7Key = allF7Map.get(dimNumber);
                String curPartCacheF7Key = getCurPartF7Key(f7Key, rowColPartTabKey);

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
                setCache(curPartCacheF7Key, SerializationUtils.toJsonString(list));

                curPartCacheF7Keys.add(curPartCacheF7Key);
                cacheCurPartDimViewId(curPartCacheF7Key, viewId);
            }

            // 指标单独设置
            if (metricInRow != null && metricInRow.equals(isRowPart) ) {
                // For example, metric members of the second row partition are cached under
                // "ebf7_metric_row_rowpart2".
                String curPartCacheF7Key = "ebf7_metric_" + rowCol + "_" + rowColPartTabKey;
                curPartCacheF7Keys.add(curPartCacheF7Key);

                if (metricDimMmebers.size() > 0 ) {
                    Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds("Metric", modelId,bizModel, null, true);
                    if (permMemIds != null){
                        // Metric members without read permission are removed from the partition's
                        // own list, which changes the template model as well.
                        metricDimMmebers.removeIf(e -> !permMemIds.contains(e.getId()));
                    }
                    // 用缓存中成员的显示编码更新指标成员
                    for (IMetricDimMmeber metricDimMmeber : metricDimMmebers) {
                        Member member = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), null, metricDimMmeber.getNumber());
                        if (member != null){
                            metricDimMmeber.setShowNumber(member.getShowNumber());
                        }
                    }

                    // The partition takes the list after the permission filter and show-number
                    // update, but before the existence filter below. The lists are shared, so that
                    // removal also reaches the partition.
                    rowColPartition.setMetricDimMmebers(metricDimMmebers);
                    metricDimMmebers.removeIf(e -> getModelCacheHelper().getMember("Metric", null, e.getId()) == null);
                    setCache(curPartCacheF7Key, SerializationUtils.toJsonString(metricDimMmebers));
                }
            }

            cacheCurPartF7Keys(rowColPartTabKey, curPartCacheF7Keys);
        }

        cachePartTabKeys(isRowPart, rowColTabKeys);
    }

    /**
     * The map holds both directions, sign to number and number to sign, in one map. This relies on
     * no dimension number being the same as any F7 sign.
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


    private ITemplateModel getTemplateModelFromShowParam() {

        // The cache is read first so the template stays available after the show parameters are
        // gone. A missing parameter caches null and returns null.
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
     * When no template is passed in, the page loads from the dataset's dimensions; otherwise it
     * loads from the template.
     */
    private boolean isNeedInitData() {
        return getFormCustomParam("TemplateModel") == null;
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(isFloatShow(), "eb_dopanel");
        setPanelDimVisible();
    }


    private void setPanelDimVisible() {
        if (StringUtils.isEmpty((String) getFormCustomParam("querysetting"))) {
            return;
        }
        ShareSettingDto shareSetting = getShareSetting();
        Map<String, String> dimVisible = shareSetting.getDimVisible();
        boolean isNoVisibleRowDim=setPanelDimVisible("row", dimVisible);
        boolean isNoVisibleColDim=setPanelDimVisible("col", dimVisible);
        boolean isNoVisiblePageDim=setPanelDimVisible("page", dimVisible);

        // In float mode the panels are still hidden, but no show or close message goes to the
        // parent.
        if(isFloatShow()){
            return;
        }

        // The designer asks to be closed only when the row, column and page panels all have no
        // visible dimension.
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
        // Unboxing throws if the parameter is missing, so callers need isMyShareNode to be set.
        Boolean isMyShareNode = ( Boolean )getFormCustomParam("isMyShareNode");
        return isMyShareNode;
    }

    private boolean setPanelDimVisible(String panel, Map<String, String> dimVisible) {
        boolean isNoVisibleDim=false;
        List<Map<String, String>> panelDimInfo = getPointEntry(panel);
        int visibleDimCount = 0;
        for (Map<String, String> dimInfo : panelDimInfo) {
            String sign = dimInfo.get("sign");
            String number = dimInfo.get("number");
            // Only an explicit "0" hides a dimension; a missing entry leaves it visible.
            if ("0".equals(dimVisible.get(number))) {
                getView().setVisible(false, sign);
            } else {
                visibleDimCount++;
                getView().setVisible(true, sign);
            }
        }
        // The parent panel is hidden when none of its dimensions are visible, and the return value
        // reports that.
        if(visibleDimCount==0){
            getView().setVisible(false, getDimParentPanelKey(panel));
            isNoVisibleDim=true;
        } else {
            getView().setVisible(true, getDimParentPanelKey(panel));
        }

        return isNoVisibleDim;
    }

    private  String getDimParentPanelKey(String panel){
        if(panel.equals("row")){
            return "rowdimpanel1";
        } else if(panel.equals("col")){
            return "coldimpanel1";
        } else{
            // Any value other than "row" or "col" maps to the page panel.
            return "pagedimpanel1";
        }
    }

    private ShareSettingDto getShareSetting(){
        ShareSettingDto shareSettingDto = new ShareSettingDto();
        // The cached setting wins over the show parameter. Without either, an empty DTO is
        // returned and nothing is cached.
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



}

package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.entity.memberF7.BaseDataInfo;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimShareType;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberF7.MemberF7ServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.impl.model.BgItemMapping;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.utils.DimensionUtil;

/**
 * 维度共享引用主数据
 */
public class EbShareDimensionTreef7Plugin extends AbstractFormPlugin implements TreeNodeClickListener, CreateListColumnsListener, CreateListDataProviderListener, ListRowClickListener, F7SelectedListRemoveListener, SetFilterListener {
    /**
     * Keys of the left tree control and of the member bill list; the list key also prefixes the
     * page-cache entry that RemoveClick writes.
     */
    private static final String TREEVIEW = "treeview";
    private static final String BILLLIST = "billlistap";
    /**
     * 参与树列表展示的字段
     */
    private Map<String, String> listShowFieldsMap;

    /**
     * 是否只取明细节点（默认true）
     */
    private boolean isOnlyLoadLeaf = true;

    /**
     * Read from the "modelId" custom param by initData; getModelId prefers this value and falls
     * back to the param while it is still empty.
     */
    private Long modelId = 0L;
    /**
     * Key of the selected-items list, which is shown only in multi-select mode and kept in step by
     * listRowClick, RemoveClick and removeAllClick.
     */
    private static final String F7SELECTEDLISTAP = "f7selectedlistap";
    private static final String BILLNUMBER = "billNumber";   //单据标识
    private static final String FIELDNUMBER = "fieldNumber";   //字段标识
    /**
     * Custom param holding the bill's serialized data; getDynamicObject deserializes it with the
     * bill number as the entity key.
     */
    private static final String DYNAMICOBJECT = "dynamicObject";   //单据数据-反序列化
    /**
     * Model field for the leaf-only option; changing it refreshes the list, and
     * getBillListQFilters reads it to choose between subtree filtering by longnumber and
     * node-plus-children filtering.
     */
    private static final String ALLLEAF = "allleaf";
    /**
     * Relation member numbers held for the life of this plugin instance; getRelationMems refills
     * it from the CACHEKEY_RELATIONMEM page-cache entry or computes it.
     */
    private List<String> relationMems = null;
    /**
     * Shared member maps with name, id, parent, isleaf, longnumber and number, built by
     * getShareMembersMap; getShareMembers mirrors a non-empty list into CACHEKEY_SHAREMEMS as
     * JSON.
     */
    private List<HashMap<String, Object>> shareMems = null;
    private List<DynamicObject> dimMapRuleDys = null;
    private static final String CACHEKEY_RELATIONMEM = "CacheKey_RelataionMem";//缓存key 缓存相关数据
    /**
     * Page-cache flag that is "1" when a passed dimension is related to the shared dimension and
     * "0" otherwise; isFilterRelation reads it.
     */
    private static final String CACHEKEY_RELATIONFLAG = "CacheKey_RelataionFlag";
    /**
     * Page-cache entry for the dimension-to-member map as JSON, or an empty string when that map
     * is empty.
     */
    private static final String CACHEKEY_DIM2MEM = "CacheKey_Dim2Mem";
    private static final String CACHEKEY_SHAREMEMS = "CacheKey_ShareMems";
    /**
     * Entities read by getDimMapRuleDys: the bill registration, the default control setting that
     * names the period field, and the dimension matching rules.
     */
    private static final String EB_STRUCTOFBILL = "eb_structofbill";
    private static final String EB_BGCONTROLDEFAULT = "eb_bgcontroldefault";
    private static final String EB_DIMMATERULE = "eb_dimmaterule";

    /**
     * Fills the column map used by createListColumns; because it is a HashMap, the column order
     * follows hash iteration, not the order of the put calls.
     */
    public EbShareDimensionTreef7Plugin() {
        listShowFieldsMap = new HashMap<>(16);
        //初始化参与树列表展示的字段名称和显示名称
        listShowFieldsMap.put("number", ResManager.loadKDString("编码", "EbShareDimensionTreef7Plugin_0", "epm-eb-formplugin"));
        listShowFieldsMap.put("name", ResManager.loadKDString("名称", "EbShareDimensionTreef7Plugin_1", "epm-eb-formplugin"));
        listShowFieldsMap.put("isleaf", ResManager.loadKDString("明细节点", "EbShareDimensionTreef7Plugin_2", "epm-eb-formplugin"));
    }

    public static Log log = LogFactory.getLog(EbShareDimensionTreef7Plugin.class);
    /**
     * Switch for writeLogInfo; being static, it applies to every instance of the plugin.
     */
    private static Boolean writelog = true;
    /**
     * Action id of the close callback on the embedded member list; closedCallBack reacts only to
     * this id.
     */
    private final static String EB_SHARE_DIMENSION = "ebsharedimension";

    /**
     * initData must run first so modelId and the leaf-only option are set before the filter
     * container and bill list are configured; both of those read the memberTree param.
     */
    @Override
    public void initialize() {
        initData();
        init();
        initBillList();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The selected-items list is visible only when isMul is true; the embedded member list is
        // opened after that.
        getView().setVisible(isMulSelect(), new String[]{F7SELECTEDLISTAP});
        openLeftTreeF7();
    }

    /**
     * Builds a single-select left-tree F7 request without permission checks, limits it to the
     * allowed member numbers and opens the resulting list inside the flexpanelap3 container. The
     * allowed numbers come from the sharing ranges, and with filternonedata set only those holding
     * data remain. The close callback routes the user's selection to closedCallBack.
     */
    private void openLeftTreeF7() {
        CloseCallBack closeCallBack = new CloseCallBack(this, EB_SHARE_DIMENSION);
        LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
        leftTreeF7Parameter.setCheckPerm(false);
        leftTreeF7Parameter.setKeepTree(false);
        leftTreeF7Parameter.setMultiple(false);
        IFormView formView = getView();
        leftTreeF7Parameter.setOpenByButto(Boolean.TRUE);
        String dimensionNumber = getDimmensionNumber();

        // getShareMembersMap also writes the "view" custom param as a side effect, so it has to
        // run before the view id is read a few lines below.
        List<HashMap<String, Object>> shareMemberMaps = getShareMembersMap();

        // Filled in place by getFilterDataMemberNumbers.
        List<String> memberNumbers = new ArrayList<>(shareMemberMaps.size());
        // Numbers repeated across overlapping ranges collapse into one entry here; a map without a
        // number contributes a null entry.
        Set<String> shareMemberNumbers = shareMemberMaps.stream().map(e -> (String) e.get("number")).collect(Collectors.toSet());

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // A missing value comes back as null, which getFilterDataMemberNumbers treats like false.
        Boolean filterNoneData = (Boolean) formShowParameter.getCustomParam("filternonedata");
        getFilterDataMemberNumbers(memberNumbers, shareMemberNumbers, filterNoneData);
        Long viewId = (Long) formShowParameter.getCustomParam("view");
        // Only set when a range supplied a view; otherwise the F7 parameter keeps its own default
        // view.
        if (viewId != null) {
            leftTreeF7Parameter.setViewId(viewId);
        }
        List<QFilter> filters = new ArrayList<>(10);
        // The member list offers only the numbers collected above.
        filters.add(new QFilter("number", "in", memberNumbers));
        leftTreeF7Parameter.setqFilters(filters);
        MemberF7ServiceHelper memberF7Utils = MemberF7ServiceHelper.getInstance();
        // Resolves the member entity and related base-data info for the business model and the
        // shared dimension.
        BaseDataInfo baseInfo = memberF7Utils.getBaseDataInfoByBusModel(getBizModelId(), dimensionNumber, leftTreeF7Parameter);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(baseInfo.getMemberKey(), leftTreeF7Parameter.isMultiple());
        memberF7Utils.setDisplayForTextButton(showParameter, leftTreeF7Parameter.getEchoIds(), baseInfo);
        memberF7Utils.setListShowParameterByF7(showParameter, baseInfo, leftTreeF7Parameter, false);
        memberF7Utils.setPlugin(baseInfo, showParameter);
        // Opens inside this form's flexpanelap3 container rather than in a separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelap3");
        // The number filter is also appended to the list's own filter parameter, in addition to
        // the F7 parameter.
        showParameter.getListFilterParameter().getQFilters().addAll(leftTreeF7Parameter.getqFilters());

        // This callback is what brings the selection back into closedCallBack and from there to
        // the parent.
        showParameter.setCloseCallBack(closeCallBack);
        formView.showForm(showParameter);
    }

    /**
     * Appends the selectable member numbers to the caller's list. With filterNoneData true it
     * gathers the datasets of the business model, or every dataset of the model when no business
     * model id is set, and keeps only those shared numbers that the OLAP service reports as
     * holding non-null data for the dimension; otherwise every shared number is added unchanged.
     */
    public void getFilterDataMemberNumbers(List<String> memberNumbers, Set<String> shareMemberNumbers, Boolean filterNoneData) {
        log.info("EbShareDimensionTreef7 begin");
        String dimensionNumber = getDimmensionNumber();
        // Boolean.TRUE.equals keeps a null flag on the unfiltered branch.
        if (Boolean.TRUE.equals(filterNoneData)) {//获取模型下执行过当前维度共享的数据集 是否设置了行列过滤的数据
            //获取数据集下执行过的 维度成员是否有数据 以及行列过滤
            boolean isIgnoreZero = true;
            Long busModelId = getBizModelId();
            List<Dataset> datasets = new ArrayList<>();
            // The id comes from getBizModelId, which yields 0 when the bizmodel param is missing;
            // IDUtils.isNotNull decides which branch runs.
            if (IDUtils.isNotNull(busModelId)) {
                List<Long> datasetIds = DatasetServiceHelper.getDataSetIdByBusModelIds(CollectionUtils.asSet(busModelId));
                if (!datasetIds.isEmpty()) {
                    QFBuilder builder = new QFBuilder();
                    builder.add("id", "in", datasetIds);
                    // Loads only id and number of each linked dataset from the cache, which is all
                    // the Dataset objects need.
                    Map<Object, DynamicObject> datasetMap = BusinessDataServiceHelper.loadFromCache("eb_dataset", "id,number", builder.toArray());
                    for (DynamicObject dataset : datasetMap.values()) {
                        datasets.add(new Dataset(dataset.getLong("id"), dataset.getString("number")));
                    }
                }
            } else {
                // Uses the modelId field set by initData.
                datasets = DatasetServiceHelper.getAllDatasets(modelId);
            }
            // The model object from the model cache is what the OLAP data check takes as input.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Model model =  modelCacheHelper.getModelobj();
            Set<String> existDataMembers = ShrekOlapServiceHelper.getExistDataMemberByNotNull(model, datasets, dimensionNumber, shareMemberNumbers, isIgnoreZero);
            memberNumbers.addAll(existDataMembers);
        } else {//无设置数据集 直接使用共享字段成员配置
            memberNumbers.addAll(shareMemberNumbers);
        }
        log.info("EbShareDimensionTreef7 end memberNumbers " + JSON.toJSONString(memberNumbers));
    }

    /**
     * Registers tree clicks, the OK and close buttons, and both removal events of the
     * selected-items list; the list listeners are added only if that control exists on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        this.addClickListeners("btnok", "btnclose");
        F7SelectedList f7SelectedList = getControl(F7SELECTEDLISTAP);
        if (f7SelectedList != null) {
            f7SelectedList.addF7SelectedListRemoveAllListener(this::removeAllClick);
            f7SelectedList.addF7SelectedListRemoveListener(this::RemoveClick);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Refreshes the list after the leaf-only option changes so the shown rows follow the new
        // value.
        if (ALLLEAF.equals(name)) {//只获取叶子节点
            BillList billList = this.getControl(BILLLIST);
            billList.refresh();
        }
    }

    /**
     * Copies modelId and the optional isOnlyLoadLeaf param into fields; without the param the
     * default of true stays.
     */
    private void initData() {
        modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
        Boolean isOnlyLoadLeaf = (Boolean) getView().getFormShowParameter().getCustomParam("isOnlyLoadLeaf");
        if (isOnlyLoadLeaf != null) {
            this.isOnlyLoadLeaf = isOnlyLoadLeaf;
        }
    }

    /**
     * Binds the bill list to the member tree entity named by the memberTree param, turns off drag
     * and drop, enables multi-select only when isMul is true, sorts by level, number and dseq, and
     * hooks this plugin into column creation, data provider creation, row clicks and filter
     * setting.
     */
    private void initBillList() {
        BillList billList = getControl(BILLLIST);
        ListGridView gridview = getControl("gridview");
        gridview.setOrderAndFilter(1);
        billList.setBillFormId(getDimmensionMemberTree());
        billList.setDraggable(false);
        billList.setDroppable(false);
        if (isMulSelect()) //如果是多选
            billList.setMulti(true);
        billList.setOrderBy("level,number,dseq");
        billList.addCreateListColumnsListener(this);
        billList.addCreateListDataProviderListener(this);
        billList.addListRowClickListener(this);
        billList.addSetFilterListener(this::setFilter);
    }

    /**
     * Binds the filter container, if present, to the same member tree entity in lookup mode; each
     * search adds its fast filters to the list's current query filters and reloads the data.
     */
    private void init() {
        FilterContainer filtercontainerap = this.getControl("filtercontainerap");
        if (filtercontainerap != null) {
            filtercontainerap.setBillFormId(getDimmensionMemberTree());
            filtercontainerap.setTitle(new LocaleString(ResManager.loadKDString("维度选择列表", "EbShareDimensionTreef7Plugin_3", "epm-eb-formplugin")));
            filtercontainerap.getContext().setLookup(true);
            filtercontainerap.addSearchClickListener(listener -> {
                List<QFilter> fastQFilters = listener.getFastQFilters();
                BillList billList = this.getControl(BILLLIST);
                billList.getQueryFilterParameter().getQFilters().addAll(fastQFilters);
                billList.refreshData();
            });
        }
    }

    /**
     * 获得关联成员配置
     *
     * @return 过滤成员编码
     */
    private Set<String> getRelationFilterMems() {
        // A fresh set, so retainAll in getBillListQFilters never alters another collection.
        Set<String> memFilters = new HashSet<>(16);
        //取关联过滤成员
        Set<String> shareMems = getShareMems();
        memFilters.addAll(shareMems);

        return memFilters;
    }

    /**
     * 是否启用了维度关联
     * @return
     */
    Boolean isFilterRelation(){
        // True only when the cached flag is exactly "1"; before getRelationMems has written the
        // flag the entry is empty and the result is false.
        Boolean result=false;
        result=!StringUtils.isEmpty(getPageCache().get(CACHEKEY_RELATIONFLAG))&&"1".equals(getPageCache().get(CACHEKEY_RELATIONFLAG));
        return result;
    }


    /**
     * Set by initNeedData when bill and field are passed, and checked non-empty by checkNeedData.
     */
    private String getDimmensionMemberTree() {
        return  (String) getView().getFormShowParameter().getCustomParam("memberTree");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Clears the selection and rebinds the list so it reloads for the newly focused node.
        BillList billList = getControl(BILLLIST);
        billList.clearSelection();
        billList.bindData(null);
        // In single-select mode the first row is preselected after the reload.
        if (!isMulSelect()) { //如果是单选，赋个初始值
            billList.selectRows(0, true);
        }

    }

    /**
     * 获取树列表事件中的过滤条件：被选中的节点及其下级节点
     * 多选，被选中的节点及其下级节点和回显成员
     * 默认过滤 当前模型下
     *
     * @return 过滤条件
     */
    private List<QFilter> getBillListQFilters() {
        // Always limits rows to the model. With a focused node and the leaf option on, rows under
        // the node's longnumber are kept; with it off, the node and its direct children. Leaves
        // only when isOnlyLoadLeaf holds, the shared member numbers always, narrowed by a cached
        // dimmemberData set when present, plus custom filters from the qFilters param. Example: a
        // focused node with longnumber "L" and the option on adds longnumber like "L%".
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", getModelId()));
        TreeView treeView = this.getControl(TREEVIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        Boolean value = (Boolean) getModel().getValue(ALLLEAF);
        if (focusNode != null) {//左树根据焦点做过滤
            Object id = focusNode.get("id");
            if (value != null && value) {
                String longnumber = null;
                // The tree comes from the rootNode page cache; when that entry is missing or
                // unreadable no longnumber filter is added.
                TreeNode virtualRoot = getVirtualRoot();
                if (virtualRoot != null) {
                    TreeNode treeNode = virtualRoot.getTreeNode((String) id, 20);
                    if (treeNode != null) {
                        longnumber = treeNode.getLongNumber();
                    }
                }
                if (StringUtils.isNotEmpty(longnumber)) {//过滤出当前节点下的叶子节点
                    qFilters.add(new QFilter("longnumber", "like", longnumber + "%"));
                }
            }
            // A null option value adds neither of the two focus filters.
            if (value != null && !value && StringUtils.isNotEmpty((String) id)) { //如果选择只根据节点过滤
                QFilter qf1 = new QFilter("id", "=", id).or("parent", "=", id);
                qFilters.add(qf1);
            }
        }
        // Defaults to true; the isOnlyLoadLeaf param can turn it off.
        if (isOnlyLoadLeaf) { //是否只加载叶子节点 默认只加载叶子节点
            qFilters.add(new QFilter("isleaf", "=", true));
        }
        //参考左树的交互关系
        Set<String> relationFilterMems = getRelationFilterMems();
        String dimMemData = getPageCache().get("dimmemberData");
        if (dimMemData != null && !dimMemData.isEmpty()) {
            Set<String> dimmemberData = (Set<String>) SerializationUtils.deSerializeFromBase64(dimMemData);
            // Keeps only shared numbers that also appear in the cached dimmemberData set.
            relationFilterMems.retainAll(dimmemberData);
        }
        qFilters.add(new QFilter("number", "in", relationFilterMems));//过滤左树与表体交互关系配置的成员
        //自定义维度参数过滤
        String qFiltersStr = (String) getView().getFormShowParameter().getCustomParam("qFilters");
        // A qFilters param that cannot be deserialized is ignored, and the list loads without
        // those filters.
        try {
            if (!StringUtils.isEmpty(qFiltersStr)) {
                List<QFilter> cusQFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFiltersStr);
                qFilters.addAll(cusQFilters);
            }
        } catch (Exception exception) {
        }
        return qFilters;
    }

    /**
     * Replaces the default columns with the three fields of listShowFieldsMap, each 140px wide.
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
        List<IListColumn> listColumns = beforeCreateListColumnsArgs.getListColumns();
        listColumns.clear();
        for (Map.Entry<String, String> entry : listShowFieldsMap.entrySet()) {
            IListColumn listColumn = new ListColumn();
            listColumn.setListFieldKey(entry.getKey());
            listColumn.setCaption(new LocaleString(entry.getValue()));
            listColumn.setWidth(new LocaleString("140px"));
            listColumns.add(listColumn);
        }
    }

    /**
     * Adds this form's filters to the list's query before the provider is set; the provider only
     * delegates to the default getData.
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        BillList billList = (BillList) beforeCreateListDataProviderArgs.getSource();
        billList.getQueryFilterParameter().getQFilters().addAll(this.getBillListQFilters());
        beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {
            /**
             * @param start 开始页
             * @param limit 页量
             */
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                return data;
            }
        });
    }

    /**
     * OK refuses an empty selection with a business error, otherwise returns the selected rows to
     * the parent and closes; the close button closes without returning anything.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            BillList billList = this.getControl(BILLLIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("未选择行！", "EbShareDimensionTreef7Plugin_13", "epm-eb-formplugin"));
            }
            getView().returnDataToParent(selectedRows);
            getView().close();
        }
        if ("btnclose".equals(source.getKey())) {
            getView().close();
        }
    }

    /**
     * When billNumber and fieldNumber are passed, fills the remaining params from the sharing
     * configuration and forces single select; checkNeedData then rejects a missing memberTree,
     * dimNumber or modelId. An explicit single select narrows the form to 900px. The event's
     * private formConfig is reached by reflection to add a metas entry that sets the list's
     * multi-select flag and marks the filter container as lookup; any failure there surfaces as a
     * business error.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String billNumber = (String) formShowParameter.getCustomParam(BILLNUMBER);
        String fieldNumber = (String) formShowParameter.getCustomParam(FIELDNUMBER);
        log.info("getbillnumberandfieldnumber-" + billNumber + "," + fieldNumber);
        if (StringUtils.isNotEmpty(billNumber) && StringUtils.isNotEmpty(fieldNumber)) {
            initNeedData(formShowParameter, billNumber, fieldNumber);
            formShowParameter.setCustomParam("isMul", false);
        }
        // Has to follow initNeedData, which supplies the params checked here when bill and field
        // are given.
        checkNeedData(formShowParameter);
        Boolean isMul = (Boolean) formShowParameter.getCustomParam("isMul");
        if (isMul != null && !isMul) {
            e.setFormWidth("900px");
        }
        //按是否多选设置列表和过滤容器的前台元数据
        try {
            Field formConfigField = e.getClass().getDeclaredField("formConfig");
            ReflectionUtils.makeAccessible(formConfigField);
            // The metas entry goes into this map, which the event object itself holds.
            Map<String, Object> formConfig = (Map<String, Object>) formConfigField.get(e);
            Map<String, Object> metas = new HashMap<>(1);
            ArrayList list = new ArrayList<>(3);
            HashMap ctl = new HashMap<>(2);
            ctl.put("id", BILLLIST);
            // When isMul is absent, null is put for the list's flag.
            ctl.put("ismul", isMul);
            list.add(ctl);

            HashMap ctl2 = new HashMap<>(2);
            ctl2.put("id", "filtercontainerap");
            ctl2.put("islk", true);
            list.add(ctl2);

            metas.put("items", list);
            formConfig.put("metas", metas);
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("设置多选失败", "EbShareDimensionTreef7Plugin_14", "epm-eb-formplugin"));
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides these panels once data is bound.
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap", "", "splitcontainerap", "flexpanelap2"});

        // Sends a metadata update for the gridview control carrying the keys below.
        HashMap<String, Object> gridview =new HashMap<>(16);
        gridview.put("gr", 1);
        gridview.put("id","gridview");
        gridview.put("phide", true);
        gridview.put("type", "grid");
        gridview.put("vi", 63);

        getView().updateControlMetadata("gridview", gridview);

        BillList billList = getControl(BILLLIST);
        // Same first-row preselection as in treeNodeClick.
        if (!isMulSelect()) { //如果是单选，赋个初始值
            billList.selectRows(0, true);
        }
    }

    /**
     * A missing isMul param means single select; a value that is not a Boolean would fail the
     * cast.
     */
    private boolean isMulSelect() {
        Object isMul = getView().getFormShowParameter().getCustomParam("isMul");
        return isMul == null ? false : (Boolean) isMul;
    }


    /**
     * Pushes every currently selected row, not only the clicked one, into the selected-items list
     * as primary key text and name.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        BillList billList = (BillList) evt.getSource();
        F7SelectedList f7SelectedList = this.getControl(F7SELECTEDLISTAP);
        if (f7SelectedList != null) {
            List<ValueTextItem> valueTextItems = new ArrayList<>(16);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                valueTextItems.add(new ValueTextItem(selectedRow.getPrimaryKeyValue().toString(), selectedRow.getName()));
            }
            f7SelectedList.addItems(valueTextItems);
        }
    }

    /**
     * Drops the row whose primary key text equals the removed item, stores the remaining selection
     * serialized under "billlistap_listSelectedRowCollection" in the page cache, and refreshes the
     * list. If the event parameter is not a String, no row matches and nothing is dropped.
     */
    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        Object param = f7SelectedListRemoveEvent.getParam();
        BillList billList = this.getControl(BILLLIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        selectedRows.removeIf(row -> row.getPrimaryKeyValue().toString().equals(param));
        this.getPageCache().put(BILLLIST + "_listSelectedRowCollection", selectedRows.serialize());
        billList.refresh();
    }

    /**
     * Clears all list selection when the selected-items list is emptied.
     */
    public void removeAllClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        BillList billList = this.getControl(BILLLIST);
        billList.clearSelection();
    }

    /**
     * Inverts a single-value isleaf "in" filter before the list uses it: ["1"] becomes ["0"] and
     * any other single value becomes ["1"]. Filters on other properties are skipped, and the scan
     * stops at the first isleaf filter whose operator is not "in". Multi-value lists and values
     * that are not an ArrayList stay as they are.
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        for (QFilter qFilter : qFilters) {
            if (!"isleaf".equals(qFilter.getProperty())) continue;
            if (!"in".equals(qFilter.getCP())) break;
            if (qFilter.getValue() instanceof ArrayList && ((ArrayList) qFilter.getValue()).size() == 1) {
                if (((ArrayList) qFilter.getValue()).get(0).equals("1")) {
                    ((ArrayList) qFilter.getValue()).set(0, "0");
                } else {
                    ((ArrayList) qFilter.getValue()).set(0, "1");
                }
            }
        }
    }

    /**
     * Handles the embedded list's close. No return data just closes this form; an empty selection
     * raises an error and leaves the form open; otherwise the selection is logged as JSON,
     * returned to the parent and this form closes. Other action ids reach only the base class.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (EB_SHARE_DIMENSION.equals(actionId)) {
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
            if (selectedRowCollection != null) {
                if (selectedRowCollection.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("未选择行！", "EbShareDimensionTreef7Plugin_13", "epm-eb-formplugin"));
                }
                String returnDataJson = JSON.toJSONString(selectedRowCollection);
                writeLogInfo(ResManager.loadResFormat("EbShareDimensionTreef7Plugin返回成员：returnData->%1", "EbShareDimensionTreef7Plugin_42_repair", "epm-eb-formplugin",returnDataJson ));
                getView().returnDataToParent(selectedRowCollection);
                getView().close();
            } else {
                getView().close();
            }
        }
    }

    /**
     * 校验必要数据
     *
     * @param formShowParameter
     */
    private void checkNeedData(FormShowParameter formShowParameter) {
        // Throws on the first missing param among memberTree, dimNumber and modelId; modelId goes
        // through toString so both numeric and string values pass.
        String memberTree = (String) formShowParameter.getCustomParam("memberTree");
        if (StringUtils.isEmpty(memberTree)) {
            throw new KDBizException(ResManager.loadKDString("“memberTree”为空。", "EbShareDimensionTreef7Plugin_15", "epm-eb-formplugin"));
        }
        String dimNumber = (String) formShowParameter.getCustomParam("dimNumber");
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("“dimNumber”为空。", "EbShareDimensionTreef7Plugin_16", "epm-eb-formplugin"));
        }
        Object modelIdParam = formShowParameter.getCustomParam("modelId");
        String modelId = modelIdParam == null ? null : modelIdParam.toString();
        if(StringUtils.isEmpty(modelId)){
            throw new KDBizException(ResManager.loadKDString("“modelId”为空。", "EbShareDimensionTreef7Plugin_17", "epm-eb-formplugin"));
        }
    }

    /**
     * 初始化使用的数据
     *
     * @param formShowParameter
     * @param billNumber        单据标识
     * @param fieldNumber       字段标识
     */
    private void initNeedData(FormShowParameter formShowParameter, String billNumber, String fieldNumber) {
        // Loads the enabled sharing record for this bill and field and copies its model, business
        // model, dimension number, range JSON and no-data flag into custom params, then derives
        // memberTree. Throws when no enabled record matches.
        QFilter billQf = new QFilter("bill.number", "=", billNumber);
        QFilter fieldQf = new QFilter("fieldnumber", "=", fieldNumber);
        QFilter enableQf = new QFilter("enable", "=", "1");

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_sharedimension", "number,model,bizmodel,dimension.number,dimensionrangejson,filternonedata",
                new QFilter[]{billQf, fieldQf, enableQf});

        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("未找到维度共享数据。", "EbShareDimensionTreef7Plugin_18", "epm-eb-formplugin"));
        }

        // Stored as a String; initData and getModelId convert it with IDUtils.toLong.
        String model = dynamicObject.getString("model");
        formShowParameter.setCustomParam("modelId", model);

        String bizmodel = dynamicObject.getString("bizmodel");
        formShowParameter.setCustomParam("bizmodel", bizmodel);

        String dimensionNumber = dynamicObject.getString("dimension.number");
        formShowParameter.setCustomParam("dimNumber", dimensionNumber);

        String dimensionRangeJson = dynamicObject.getString("dimensionrangejson");
        formShowParameter.setCustomParam("dimensionrang", dimensionRangeJson);

        log.info("dimensionNumber:"+dimensionNumber+",dimensionrangejson_tag"+dimensionRangeJson);
        //是否过滤无数据的成员
        Boolean filterNoneData = dynamicObject.getBoolean("filternonedata");
        formShowParameter.setCustomParam("filternonedata", filterNoneData);

        // Dimensions without a system tree mapping fall back to the user-defined member tree.
        String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimensionNumber);
        if(StringUtils.isEmpty(memberTreemodel))
            memberTreemodel = "epm_userdefinedmembertree";
        formShowParameter.setCustomParam("memberTree", memberTreemodel);
    }

    /**
     * Any failure to deserialize, including a missing cache entry, yields null.
     */
    private TreeNode getVirtualRoot() {
        String rootNode = getPageCache().get("rootNode");
        try {
            return (TreeNode) SerializationUtils.deSerializeFromBase64(rootNode);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 获得共享过滤成员
     *
     * @return 过滤成员
     */
    private Set<String> getShareMems() {
        // Collects the number of each shared member map; an empty set when there are none.
        Set<String> memberList = new HashSet<>(16);
        List<HashMap<String, Object>> memMaps = getShareMembers();
        if (memMaps != null && memMaps.size() > 0) {
            memberList = memMaps.stream().map(memMap -> memMap.get("number").toString()).collect(Collectors.toSet());
        }
        return memberList;
    }

    /**
     * 获得共享字段,字段-维度-取数去范围限制
     * 配置的取数范围作为过滤条件，传入树列表过滤
     * @return
     */
    private List<HashMap<String, Object>> getShareMembersMap() {
        //获取所有的符合条件共享成员
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // For each configured range, resolves scope and view and asks the model cache for the
        // matching members of the shared dimension, turning each into a map. The range JSON is
        // written by initNeedData; empty or absent means no ranges and an empty result.
        // Overlapping ranges add the same member more than once. Example:
        // {"scope":"2","number":"X"} with no view gives range 2 and view 0 for member X.
        String dimensionrang = (String) formShowParameter.getCustomParam("dimensionrang");
        log.info("dimensionrang:"+dimensionrang);
        String dimmensionNumber = getDimmensionNumber();

        List<HashMap<String, Object>> ranges =new ArrayList<>(16);//每项含 scope、number、view
        if (!StringUtils.isEmpty(dimensionrang)) {
            ranges = SerializationUtils.fromJsonStringToList(dimensionrang,HashMap.class);
        }
        // Uses the modelId field, so initData must already have run.
        Model model=ModelCacheContext.getOrCreate(modelId).getModelobj();
        List<HashMap<String, Object>> memberList = new ArrayList<>(16);
        Set<Long> viewIdSet = new HashSet<>(ranges.size());
        for (HashMap<String, Object> map : ranges) {
            // A scope that is neither a String nor an Integer stays 0.
            int range=0;
            if(map.get("scope") instanceof String){
                range=Integer.parseInt((String)map.get("scope"));
            }else if(map.get("scope") instanceof Integer){
                range= (Integer)map.get("scope");
            }
            long viewId=0;
            if(map.get("view")!=null){
                viewId=IDUtils.toLong(map.get("view"));
            }
            viewIdSet.add(viewId);
            List<Member> members= ModelCacheServiceHelper.getMember(model,dimmensionNumber,viewId,(String)map.get("number"),range);
            for (Member member : members) {
                HashMap<String, Object> dim = new HashMap<>(16);
                dim.put("name", member.getName());
                dim.put("id", member.getId());
                dim.put("parent", member.getParentId());
                dim.put("isleaf", member.isLeaf());
                dim.put("longnumber", member.getLongNumber());
                dim.put("number", member.getNumber());
                memberList.add(dim);
            }
        }
        // Only one view id from the set is passed on as the "view" parameter. With several ranges
        // on different views, the one picked depends on HashSet iteration order. With no ranges,
        // no view id is passed on.
        if (!viewIdSet.isEmpty()) {
            formShowParameter.setCustomParam("view",viewIdSet.iterator().next());
        }
        return memberList;
    }
    /**
     * Looks first at the field, then at the page-cache JSON, then computes through
     * getShareMembersMap; only a non-empty computed result is stored in both places.
     */
    private List<HashMap<String, Object>> getShareMembers() {
        if (shareMems != null && shareMems.size() != 0) {
            return shareMems;
            //结果为空有重复执行开销
        } else {
            String memsCache = (String) getPageCache().get(CACHEKEY_SHAREMEMS);
            if (!StringUtils.isEmpty(memsCache)) {
                shareMems = SerializationUtils.fromJsonString(memsCache, List.class);
                return shareMems;
            } else {
                List<HashMap<String, Object>> result = getShareMembersMap();
                if (result.size() != 0) {
                    shareMems = result;
                    getPageCache().put(CACHEKEY_SHAREMEMS, SerializationUtils.toJsonString(shareMems));
                }
                return result;
            }
        }
    }

    /**
     * 获取非管控字段映射维度的交互成员
     *
     * @return 交互成员编码
     */
    List<String> getRelationMems() {
        // Same three-tier lookup as getShareMembers, for relation numbers. A computed entry is
        // cached together with its flag; a null entry caches an empty string and flag "0". The
        // empty string fails the isEmpty check, so that case is computed again on later calls.
        if (relationMems != null && relationMems.size() != 0) {
            return relationMems;
        } else {
            String memsCache = (String) getPageCache().get(CACHEKEY_RELATIONMEM);
            if (!StringUtils.isEmpty(memsCache)) {
                relationMems = (List) SerializationUtils.fromJsonString(memsCache, List.class);
                return relationMems;
            } else {//无缓存
                MemDataEntry memDataEntry = getRelationMem();
                if (memDataEntry != null) {
                    relationMems = memDataEntry.data;
                    getPageCache().put(CACHEKEY_RELATIONMEM, SerializationUtils.toJsonString(memDataEntry.data));
                    getPageCache().put(CACHEKEY_RELATIONFLAG, memDataEntry.flag);
                } else {
                    relationMems = new ArrayList<String>(0);
                    getPageCache().put(CACHEKEY_RELATIONMEM, "");
                    getPageCache().put(CACHEKEY_RELATIONFLAG, "0");
                }
                return relationMems;
            }
        }
    }

    /**
     * Builds the dimension-to-member map from the relation param and the bill data, caches it (or
     * an empty string) under CACHEKEY_DIM2MEM, and returns flag "0" with no data when the map is
     * empty; otherwise the related members come from the two-argument overload.
     */
    private MemDataEntry getRelationMem() {
        MemDataEntry result = new MemDataEntry();
        result.flag = "0";
        result.data = new ArrayList<String>(0);
        //1.被共享维度
        String dim = getDimmensionNumber();//被共享维度
        //2.维度字段映射
        List<Map<String, String>> fieldMaps = getCustomRelationMaps();
        //3.单据标识
        String billNum = getBillNumber();
        //4.获得预算维度与字段映射
        Map<String, String> dim2MemMap = getBudgetDim2MemMap(billNum, fieldMaps);
        writeLogInfo(ResManager.loadResFormat("EbShareDimensionTreef7Plugin传入参数：dim2MemMap->%1 dim->%2 billNum->%3", "EbShareDimensionTreef7Plugin_21_repair", "epm-eb-formplugin",SerializationUtils.toJsonString(dim2MemMap),dim,billNum ));
        if (dim2MemMap == null || dim2MemMap.size() == 0) {
            getPageCache().put(CACHEKEY_DIM2MEM, "");
            writeLogInfo(ResManager.loadKDString("EbShareDimensionTreef7Plugin获取成员：dim2MemMap->为空", "EbShareDimensionTreef7Plugin_22", "epm-eb-formplugin" ));
            return result;
        } else {
            getPageCache().put(CACHEKEY_DIM2MEM, SerializationUtils.toJsonString(dim2MemMap));
        }
        result = getRelationMem(dim, dim2MemMap);
        String logParamStr=result.data == null ? ResManager.loadKDString("“RelationMem”为空。", "EbShareDimensionTreef7Plugin_23", "epm-eb-formplugin" ):SerializationUtils.toJsonString(result.data);
        writeLogInfo(ResManager.loadResFormat("EbShareDimensionTreef7Plugin获取成员：getRelationMem->%1", "EbShareDimensionTreef7Plugin_24_repair", "epm-eb-formplugin",logParamStr ));
        return result;
    }

    /**
     * Guard overload: an empty map gives flag "0" and no data without calling the relation
     * service.
     */
    private MemDataEntry getRelationMem(String dim, Map<String, String> dim2MemMap) {
        MemDataEntry result = new MemDataEntry();
        if (dim2MemMap == null || dim2MemMap.size() == 0) {
            result.flag = "0";
            result.data = new ArrayList<String>(0);
            return result;
        } else {
            result = getDimRelationMems(dim, dim2MemMap);
            return result;
        }
    }

    /**
     * Sets flag "1" when any passed dimension lists the shared dimension among its related
     * dimensions. It then resolves the shared dimension's member numbers implied by the passed
     * members and, if there are any, widens them to include all descendants. Example: map
     * {"D1":"M"}, relation map {"D1":["D2"]} and dim "D2" give flag "1".
     */
    public MemDataEntry getDimRelationMems(String dim, Map<String, String> dimMemberMap) {
        MemDataEntry result = new MemDataEntry();
        result.flag = "0";
        result.data = new ArrayList<>(0);

        //维度关联关系集
        List<Long> dimRelationList = DimensionRelationUtils.getRelationList(getModelId(),null);
        Map<String, Set<String>> dimRelationMap = DimensionRelationUtils.getRelationMap(getModelId(),null,dimRelationList);

        log.info("EbShareDimensionTreef7Plugin_getDimRelationMems dim "+dim +" dimMemberMap "+ JSON.toJSONString(dimMemberMap));
        log.info("EbShareDimensionTreef7Plugin_getDimRelationMems dimRelationMap "+JSON.toJSONString(dimRelationMap) + " dimRelationList "+dimRelationList);

        //传入维度与当前维度存在关联关系时置标记
        for (Map.Entry<String, String> relationDim : dimMemberMap.entrySet()) {

            String curKey = relationDim.getKey();
            if (dimRelationMap.containsKey(curKey) && dimRelationMap.get(curKey).contains(dim)){

                result.flag = "1";

            }

        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Set<String> relationMemNum =DimensionRelationUtils.getRelationMemNum(modelCache, 0L, dim, 0L, dimMemberMap, dimRelationMap, dimRelationList);
        log.info("EbShareDimensionTreef7Plugin_getDimRelationMems curMembers "+JSON.toJSONString(relationMemNum));

        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(relationMemNum)) {

            result.data = new ArrayList(relationMemNum);
            //需获取所有下级
            result.data = DimensionUtil.getAllChildMemeber(getModelId(), dim, null, result.data);
        }
        return result;
    }

    /**
     * 获得预算字段和维度映射
     *
     * @param billNumber 单据标识
     * @param fieldMaps  字段映射成员表
     * @return Map<String, String> 维度-成员
     */
    private Map<String, String> getBudgetDim2MemMap(String billNumber, List<Map<String, String>> fieldMaps) {
        // Merges three sources of dimension-to-member pairs from the relation entries:
        // budget-dimension fields through the sharing settings, base-data fields typed as budget
        // dimensions through the matching rules, and other base-data fields through control field
        // mapping. They are put in that order, so for the same dimension the last source wins.
        // Collectors.toMap throws when two entries of one filter share a key.
        Map<String, String> result = new LinkedHashMap<>(16);
        long bizmodel = getBizModelId();
        String billNum = getBillNumber();
        if (fieldMaps == null || fieldMaps.size() == 0){
            return result;
        }

        //获取共享字段，字段-维度-成员
        Map<String, String> shareFieldMap = fieldMaps.stream().filter(tem -> {
                    return DimShareType.BUDGETDIM.getIndex().equals(tem.get("type"));
                }).collect(Collectors.toMap(tem -> tem.get("key"), tem -> tem.get("value")));
        Map<String, String> shareDim = getShareRelation(bizmodel, billNum, shareFieldMap);
        writeLogInfo(String.format(ResManager.loadKDString("EbShareDimensionTreef7Plugin_getBudgetDim2MemMap获取维度共享成员shareDim[%s]", "EbShareDimensionTreef7Plugin_27", "epm-eb-formplugin"), SerializationUtils.toJsonString(shareDim)));
        //获取字段类型为维度的共享字段，字段-维度-成员
        Map<String, String> dimShareMap = fieldMaps.stream().filter(tem -> {
            return !StringUtils.isEmpty(tem.get("value")) && DimShareType.BASEDATA.getIndex().equals(tem.get("type"))
                    && tem.get("dimtype") != null && DimShareType.BUDGETDIM.getIndex().equals(tem.get("dimtype"));
        }).collect(Collectors.toMap(tem -> tem.get("key"), tem -> tem.get("value")));
        Map<String, String> dimShareDim = getBudgetControlMapByDim(billNum, dimShareMap);
        //获取当前记录的组织
        String number = dimShareDim.get(SysDimensionEnum.Entity.getNumber());
        // When the rules gave no entity member, an "org" entry is looked up as a member number in
        // the entity dimension's view for the business model.
        if (StringUtils.isBlank(number)) {
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
            Map<String, Long> viewIds = orCreate.getViewsByBusModel(bizmodel);
            Long viewId = viewIds.get(SysDimensionEnum.Entity.getNumber());
            Member member = null;
            for (Map.Entry<String, String> entry : dimShareMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if ("org".equals(key)) {
                    member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), viewId, value);
                    break;
                }
            }
            if (member != null) {
                dimShareDim.put(SysDimensionEnum.Entity.getNumber(), member.getNumber());
            }
        }
        writeLogInfo(String.format(ResManager.loadKDString("EbShareDimensionTreef7Plugin_getBudgetDim2MemMap维度匹配规则成员dimShareDim[%s]", "EbShareDimensionTreef7Plugin_28", "epm-eb-formplugin"), SerializationUtils.toJsonString(dimShareDim)));
        //获取字段类型为参数或者维度的共享字段，字段-维度-成员
        Map<String, String> dimMapRuleMap = fieldMaps.stream().filter(tem -> {
            return !StringUtils.isEmpty(tem.get("value")) && DimShareType.BASEDATA.getIndex().equals(tem.get("type"))
                && (tem.get("dimtype") == null || DimShareType.BASEDATA.getIndex().equals(tem.get("dimtype")));
        }).collect(Collectors.toMap(tem -> tem.get("key"), tem -> tem.get("value")));
        Map<String, String> dimMapRuleDim = getControlMap(billNum, dimMapRuleMap);
        writeLogInfo(String.format(ResManager.loadKDString("EbShareDimensionTreef7Plugin_getBudgetDim2MemMap维度匹配规则成员dimMapRuleDim[%s]", "EbShareDimensionTreef7Plugin_29", "epm-eb-formplugin"), SerializationUtils.toJsonString(dimMapRuleDim)));
        // The LinkedHashMap keeps the order of the three putAll calls.
        result.putAll(shareDim);
        result.putAll(dimShareDim);
        result.putAll(dimMapRuleDim);
        return result;
    }

    /**
     * 获得预算字段和维度映射
     *
     * @return Map<String, String> 维度-成员
     */
    private Map<String, String> getBudgetControlMapByDim(String billNumber, Map<String, String> field2ValueMap) {
        // Turns field values into dimension values through the sharing settings, then maps each
        // through every effective matching rule; a later rule overwrites an earlier one for the
        // same dimension. Empty when no values are passed or no rule applies.
        Map<String, String> result = new LinkedHashMap<>(16);
        if (field2ValueMap == null || field2ValueMap.size() == 0)
            return result;
        //通过设置字段获取其维度
        Map<String, String> dim2FieldValueMap = getShareRelation(getBizModelId(), billNumber, field2ValueMap);
        //eb_dimmaterule
        List<DynamicObject> dimMapRuleDys = getDimMapRuleDys(billNumber);

        if (dimMapRuleDys != null && dimMapRuleDys.size() > 0) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(getBizModelId());

            for (DynamicObject subFieldDy : dimMapRuleDys) {
                Map<String, String> dimMemMapping = getBudgetDimMemMapping(subFieldDy, dim2FieldValueMap, modelCacheHelper, viewIds);
                result.putAll(dimMemMapping);
            }


        }

        return result;
    }

    /**
     * For each dimension, finds the rule's mapping field; dimensions without one, or with an empty
     * value, are skipped. A mapping id of 0 keeps the value as is; otherwise getMemMapping
     * translates it, and even an empty translation is stored.
     */
    private Map<String, String> getBudgetDimMemMapping(DynamicObject subFieldDy, Map<String, String> dim2FieldValueMap, IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds) {
        Map<String, String> dim2MemMap = new HashMap<>(16);
        if (dim2FieldValueMap != null && dim2FieldValueMap.size() != 0) {
            writeLogInfo(ResManager.loadResFormat("EbShareDimensionTreef7Plugin传入参数：getBudgetDimMemMapping->%1", "EbShareDimensionTreef7Plugin_30_repair", "epm-eb-formplugin",SerializationUtils.toJsonString(dim2FieldValueMap) ));
            String dim = "";
            String fieldValue = "";
            String memMapKey = "";
            String mem = "";
            for (Map.Entry<String, String> entry : dim2FieldValueMap.entrySet()) {
                fieldValue = entry.getValue();
                dim = entry.getKey();
                memMapKey = getMemMapKeyByDim(subFieldDy, dim, modelCacheHelper);
                if (StringUtils.isEmpty(memMapKey) || StringUtils.isEmpty(fieldValue)) {
                    continue;
                }
                Long memMappingId = subFieldDy.getLong(memMapKey + "_id");
                if (memMappingId == 0) {
                    mem = fieldValue;
                } else {
                    mem = getMemMapping(memMappingId, fieldValue, modelCacheHelper, viewIds);
                }
                dim2MemMap.put(dim, mem);
            }

        }
        return dim2MemMap;
    }

    /**
     * Five system dimensions use fixed mapping fields; any other dimension is matched against
     * userdefineddimid1 to 6, so a match on slot 3 gives "userdefined3dimsionmap". The loop does
     * not stop at a match, so the last matching slot wins; no match gives an empty string.
     */
    private String getMemMapKeyByDim(DynamicObject subFieldDy, String dimNum, IModelCacheHelper modelCacheHelper) {
        String memMapKey = "";
        //内置维度取固定映射字段，其它维度按userdefineddimid1-6匹配
        Map<String, String> dim2MemMapKeyMap = getDim2MemMapKeyMap();
        if (dim2MemMapKeyMap.containsKey(dimNum)) {
            memMapKey = dim2MemMapKeyMap.get(dimNum);
        } else {
            String dimIdKey = "";
            Long dimId = 0l;
            for (int i = 1; i <= 6; i++) {
                dimIdKey = "userdefineddimid" + i;
                dimId = subFieldDy.getLong(dimIdKey);
                if (dimId == 0) {
                    continue;
                }
                Dimension dimension = modelCacheHelper.getDimension(dimId);
                if (dimension == null) {
                    continue;
                }
                if (dimNum.equals(dimension.getNumber())) {
                    memMapKey = "userdefined" + i + "dimsionmap";
                }
            }
        }
        return memMapKey;
    }

    /**
     * Rebuilt on every call.
     */
    private Map<String, String> getDim2MemMapKeyMap() {
        Map<String, String> dim2MemMapKeyMap = new HashMap<>(16);
        dim2MemMapKeyMap.put(SysDimensionEnum.Entity.getNumber(), "entrydimsionmap");
        dim2MemMapKeyMap.put(SysDimensionEnum.Account.getNumber(), "accountdimsionmap");
        dim2MemMapKeyMap.put(SysDimensionEnum.Period.getNumber(), "yeardimsionmap");
        dim2MemMapKeyMap.put(SysDimensionEnum.Currency.getNumber(), "currencydimsionmap");
        dim2MemMapKeyMap.put(SysDimensionEnum.Project.getNumber(), "projectdimsionmap");
        return dim2MemMapKeyMap;
    }

    /**
     * 维度共享-根据设置字段映射数据
     *
     * @return Map<String, String>  key:dim维度编码,value:mem维度成员
     */
    private Map<String, String> getShareRelation(long bizModel, String billNumber, Map<String, String> fieldMap) {
        // Finds enabled sharing records for this bill, business model and the given fields, and
        // returns dimension number to field value. Example: {"f1":"V"} with a record of field f1
        // on dimension D gives {D:"V"}. Two fields on the same dimension leave the value of the
        // record read last.
        Map<String, String> result = new LinkedHashMap<>(16);
        if (fieldMap == null || fieldMap.size() == 0)
            return result;
        //eb_sharedimension
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("bill.number", "=", billNumber));
        filters.add(new QFilter("fieldnumber", "in", fieldMap.keySet()));
        filters.add(new QFilter("bizmodel", "=", bizModel));
        //已启用
        filters.add(new QFilter("enable", "=", "1"));
        // The alias makes the dimension number readable under the key "dimension".
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_sharedimension","fieldnumber,dimension.number dimension", filters.toArray(new QFilter[filters.size()]));
        log.info("EbShareDimensionTreef7Plugin_getShareRelation dynamicObjects "+SerializationUtils.toJsonString(dynamicObjects) + " fieldMap "+JSON.toJSONString(fieldMap));
        String fieldnumber = "";
        String dimension = "";
        for (DynamicObject dy : dynamicObjects) {
            fieldnumber = dy.getString("fieldnumber");
            dimension = dy.getString("dimension");
            //字段包含于传入字段范围
            if (fieldMap.containsKey(fieldnumber)) {
                result.put(dimension, fieldMap.get(fieldnumber));
            }
        }
        return result;
    }

    /**
     * 获得管控字段与维度映射
     *
     * @param billNumber  单据标识
     * @param field2ValueMap 管控字段-成员
     * @return Map<String, String> key:dim维度编码,value:mem维度成员
     */
    private Map<String, String> getControlMap(String billNumber, Map<String, String> field2ValueMap) {
        // Applies getDim2MemMapByField to each effective matching rule and merges the results;
        // empty when no values or rules exist.
        log.info("EbShareDimensionTreef7Plugin_getControlMap billNumber "+billNumber+" field2ValueMap "+JSON.toJSONString(field2ValueMap));
        Map<String, String> result = new LinkedHashMap<>(16);
        if (field2ValueMap == null || field2ValueMap.size() == 0)
            return result;

        //eb_dimmaterule
        List<DynamicObject> dimMapRuleDys = getDimMapRuleDys(billNumber);
        log.info("EbShareDimensionTreef7Plugin_getControlMap dimMapRuleDys "+SerializationUtils.toJsonString(dimMapRuleDys));

        if (dimMapRuleDys != null && dimMapRuleDys.size() > 0) {
            for (DynamicObject dimMapRuleDy : dimMapRuleDys) {
                //获得管控字段与维度映射
                result.putAll(getDim2MemMapByField(dimMapRuleDy, field2ValueMap));
            }

        }

        return result;
    }

    /**
     * 获得维度匹配配置
     *
     * @param billNumber
     * @return List<DynamicObject> eb_dimmaterule
     */
    private List<DynamicObject> getDimMapRuleDys(String billNumber) {
        // Finds the matching-rule subentries that apply to this bill on its period date. Steps:
        // the bill registration by number, its default control setting naming the period field,
        // that date from the current bill data, then every rule of the model; a subentry is kept
        // when its bill is the registration and the date lies in its window. Each missing step
        // logs and returns an empty list.
        if (dimMapRuleDys != null && dimMapRuleDys.size() > 0) {
            return dimMapRuleDys;
        } else {
            List<DynamicObject> result = new ArrayList<>(16);
            Date effectDate = null;
            DynamicObject controlDefaultDy = null;
            DynamicObject struct = QueryServiceHelper.queryOne(EB_STRUCTOFBILL, "id,name,number", new QFilter("number", "=", billNumber).toArray());
            if (struct == null) {
                writeLogInfo(String.format(ResManager.loadKDString("EbShareDimensionTreef7Plugin_getControlMap获取[%s]注册单据为空", "EbShareDimensionTreef7Plugin_35", "epm-eb-formplugin"), billNumber));
                return result;
            } else {
                controlDefaultDy = QueryServiceHelper.queryOne(EB_BGCONTROLDEFAULT, "periodfield.name,periodfield.number periodfield", new QFilter[]{new QFilter("bill", "=", struct.getLong("id")), new QFilter("fieldtable", "=", billNumber)});
                if (controlDefaultDy == null) {
                    writeLogInfo(String.format(ResManager.loadKDString("EbShareDimensionTreef7Plugin_getControlMap获取[%s]默认财年期间匹配字段(periodfield)为空", "EbShareDimensionTreef7Plugin_36", "epm-eb-formplugin"), billNumber));
                    return result;
                } else {
                    String dataField = controlDefaultDy.getString("periodfield");
                    // Throws when neither serialized bill data nor a parent view is available.
                    DynamicObject dy = getDynamicObject();
                    effectDate = dy.getDate(dataField);
                    if (effectDate == null) {
                        writeLogInfo(String.format(ResManager.loadKDString("EbShareDimensionTreef7Plugin_getControlMap获取[%s]时间值effectDate为空", "EbShareDimensionTreef7Plugin_37", "epm-eb-formplugin"), dataField));
                        return result;
                    }
                }
            }

            DynamicObjectCollection dimRuleIdDys = QueryServiceHelper.query(EB_DIMMATERULE, "id", new QFilter("model", "=", getModelId()).toArray());
            if (dimRuleIdDys.size() == 0) {
                writeLogInfo(ResManager.loadKDString("EbShareDimensionTreef7Plugin_getControlMap获取维度匹配规则为空", "EbShareDimensionTreef7Plugin_38", "epm-eb-formplugin"));
                return result;
            }
            Object[] pkArr = dimRuleIdDys.stream().map(idDy -> idDy.get("id")).collect(Collectors.toList()).toArray();
            DynamicObjectType dimRuleType = EntityMetadataCache.getDataEntityType(EB_DIMMATERULE);
            // Full rule objects are loaded because the nested entry and subentry collections are
            // needed.
            DynamicObject[] dimRuleDyArr = BusinessDataServiceHelper.load(pkArr, dimRuleType);
            List<DynamicObject> dimRuleIdDyList = new ArrayList<>(Arrays.asList(dimRuleDyArr));
            for (DynamicObject dynamicObject : dimRuleIdDyList) {
                DynamicObjectCollection entityDys = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject entityDy : entityDys) {
                    DynamicObjectCollection subEntityDys = entityDy.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject subEntityDy : subEntityDys) {
                        DynamicObject subFieldDy = null;
                        if (subEntityDy.get("bill") != null) {
                            String billStr = ((DynamicObject) subEntityDy.get("bill")).getString("id");
                            // Ids are compared as strings.
                            if (billStr.equals(struct.getString("id"))) {
                                Date eff = (Date) subEntityDy.get("effectivetime");
                                Date inv = (Date) subEntityDy.get("invalidtime");
                                // With an invalid time the window is effective ≤ date ≤ invalid,
                                // both ends inclusive; without one it is open-ended from the
                                // effective time.
                                if (inv != null) {
                                    if (effectDate.compareTo(eff) >= 0 && inv.compareTo(effectDate) >= 0) {
                                        subFieldDy = subEntityDy;
                                    }
                                } else {
                                    if (effectDate.compareTo(eff) >= 0) {
                                        subFieldDy = subEntityDy;
                                    }
                                }
                            }
                        }
                        if (subFieldDy != null) {
                            result.add(subFieldDy);
                        }
                    }


                }

            }
            return result;

        }
    }

    /**
     * 根据传入字段-维度匹配规则，找到设置字段-维度值 返回字段-维度值
     */
    private Map<String, String> getDim2MemMapByField(DynamicObject subFieldDy, Map<String, String> field2ValueMap) {
        //各字段关联的业务注册id
        Set<Long> controlBizRegIds = new HashSet<>(16);
        // Collects the registration ids of the rule's ten field references (an unset one adds 0)
        // and reads each registration's field alias, which is the key used in field2ValueMap. The
        // four system dimensions entity, account, period and currency, then the six user-defined
        // slots, are mapped in turn; later puts overwrite earlier ones for the same dimension.
        controlBizRegIds.add(getControlBizRegId(subFieldDy, "entryfield"));
        controlBizRegIds.add(getControlBizRegId(subFieldDy, "accountfield"));
        controlBizRegIds.add(getControlBizRegId(subFieldDy, "yearfield"));
        controlBizRegIds.add(getControlBizRegId(subFieldDy, "currencyfield"));
        controlBizRegIds.add(getControlBizRegId(subFieldDy, "userdefined1field"));
        controlBizRegIds.add(getControlBizRegId(subFieldDy, "userdefined2field"));
        controlBizRegIds.add(getControlBizRegId(subFieldDy, "userdefined3field"));
        controlBizRegIds.add(getControlBizRegId(subFieldDy, "userdefined4field"));
        controlBizRegIds.add(getControlBizRegId(subFieldDy, "userdefined5field"));
        controlBizRegIds.add(getControlBizRegId(subFieldDy, "userdefined6field"));

        //查询管控业务注册，获取注册id，关联字段定义
        DynamicObjectCollection fieldRegDys = QueryServiceHelper.query("eb_bgcontrolbizreg", "id,fieldalias", new QFilter("id", "in", controlBizRegIds).toArray());

        Map<Long, String> fieldRegMap = new HashMap<>(16);
        for (DynamicObject fieldRegDy : fieldRegDys) {
            fieldRegMap.put(fieldRegDy.getLong("id"), fieldRegDy.getString("fieldalias"));
        }
        //获取字段-维度-成员
        Map<String, String> dim2MemMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(getBizModelId());

        //获得映射后的成员 yearfield、yeardimsionmap_id
        //entryfield、entrydimsionmap_id
        String memNum = getControlDimMemMapping(subFieldDy, "entryfield", "entrydimsionmap", fieldRegMap, field2ValueMap, modelCacheHelper, viewIds);
        addFieldDimMap(SysDimensionEnum.Entity.getNumber(), memNum, dim2MemMap);
        memNum = getControlDimMemMapping(subFieldDy, "accountfield", "accountdimsionmap", fieldRegMap, field2ValueMap, modelCacheHelper, viewIds);
        addFieldDimMap(SysDimensionEnum.Account.getNumber(), memNum, dim2MemMap);
        memNum = getControlDimMemMapping(subFieldDy, "yearfield", "yeardimsionmap", fieldRegMap, field2ValueMap, modelCacheHelper, viewIds);
        addFieldDimMap(SysDimensionEnum.Period.getNumber(), memNum, dim2MemMap);
        memNum = getControlDimMemMapping(subFieldDy, "currencyfield", "currencydimsionmap", fieldRegMap, field2ValueMap, modelCacheHelper, viewIds);
        addFieldDimMap(SysDimensionEnum.Currency.getNumber(), memNum, dim2MemMap);

        dim2MemMap.putAll(getFieldUserdefinedDimMap(subFieldDy, "userdefined1field", "userdefineddimid1", "userdefined1dimsionmap", fieldRegMap, field2ValueMap, modelCacheHelper));
        dim2MemMap.putAll(getFieldUserdefinedDimMap(subFieldDy, "userdefined2field", "userdefineddimid2", "userdefined2dimsionmap", fieldRegMap, field2ValueMap, modelCacheHelper));
        dim2MemMap.putAll(getFieldUserdefinedDimMap(subFieldDy, "userdefined3field", "userdefineddimid3", "userdefined3dimsionmap", fieldRegMap, field2ValueMap, modelCacheHelper));
        dim2MemMap.putAll(getFieldUserdefinedDimMap(subFieldDy, "userdefined4field", "userdefineddimid4", "userdefined4dimsionmap", fieldRegMap, field2ValueMap, modelCacheHelper));
        dim2MemMap.putAll(getFieldUserdefinedDimMap(subFieldDy, "userdefined5field", "userdefineddimid5", "userdefined5dimsionmap", fieldRegMap, field2ValueMap, modelCacheHelper));
        dim2MemMap.putAll(getFieldUserdefinedDimMap(subFieldDy, "userdefined6field", "userdefineddimid6", "userdefined6dimsionmap", fieldRegMap, field2ValueMap, modelCacheHelper));
        log.info("EbShareDimensionTreef7Plugin_getControlMap getDim2MemMapByField "+JSON.toJSONString(dim2MemMap));
        return dim2MemMap;
    }

    /**
     * An empty dimension or member leaves the map unchanged.
     */
    private void addFieldDimMap(String dim, String field, Map<String, String> fieldDimMap) {
        if (StringUtils.isEmpty(field) || StringUtils.isEmpty(dim)) {
            return;
        }
        fieldDimMap.put(dim, field);
    }

    /**
     * @param subFieldDy   维度匹配规则配置
     * @param fieldkey     管控字段（默认维度组织，币种，期间，科目）标识
     * @param memMapKey    管控字段对应的维度映射字段
     * @param fieldRegMap  "eb_bgcontrolbizreg"对应的管控字段和字段编码对应关系
     * @param field2ValueMap       传过来的前台字段编码和值
     * @param modelCacheHelper
     * @param viewIds      维度-视图id
     * @return 映射后的成员编码
     */
    private String getControlDimMemMapping(DynamicObject subFieldDy, String fieldkey, String memMapKey, Map<Long, String> fieldRegMap, Map<String, String> field2ValueMap, IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds) {
        // Empty result when the rule has no field for this key, the field is not registered, or
        // the bill has no value for it; a mapping id of 0 keeps the raw value.
        String memNum = "";
        String field = getFieldNum(subFieldDy, fieldkey, fieldRegMap);
        if (StringUtils.isEmpty(field)) {
            return memNum;
        }
        String fieldValue = field2ValueMap.get(field);
        if (StringUtils.isEmpty(fieldValue))
            return memNum;
        //维度映射为空，默认为同名映射
        Long memMappingId = subFieldDy.getLong(memMapKey + "_id");
        if (memMappingId == 0) {
            if (field2ValueMap.containsKey(field))
                memNum = field2ValueMap.get(field);
        } else {
            //获取映射后对应成员
            memNum = getMemMapping(memMappingId, fieldValue, modelCacheHelper, viewIds);
        }
        return memNum;
    }

    /**
     * 获取映射后的成员
     *
     * @param mappingId  维度映射
     * @param field2Value 传过来的字段值
     * @param modelCacheHelper
     * @return 映射后的成员编码
     */
    private String getMemMapping(Long mappingId, String field2Value, IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds) {
        // Translates a bill value through one member mapping. An exact match on an only-entry's
        // business number wins first; otherwise the first child entry whose business base-data
        // scope contains the value wins. Both loops follow the iteration order of the mapping's
        // maps. No match, a zero id or an empty value give an empty string.
        String memNum = "";
        if (mappingId == 0 || StringUtils.isEmpty(field2Value)) {
            return memNum;
        } else {
            Set<Long> mappingIdSet = Collections.singleton(mappingId);
            Map<Long, BgItemMapping> dimMemMapping = BgMemMappingServiceHelper.loadMapping(mappingIdSet);
            if (dimMemMapping.containsKey(mappingId)) {
                //获得当前维度的映射
                BgItemMapping curItemMapping = dimMemMapping.get(mappingId);
                String dim = curItemMapping.getDim();

                //先匹配基本与明细
                for (Map<String, String> onlyMap : curItemMapping.getOnlyEntry().values()) {
                    String bizNum = onlyMap.get("binu");
                    if (bizNum.equals(field2Value)) {
                        memNum = getMemByMapping(onlyMap, dim, modelCacheHelper, viewIds);
                        return memNum;
                    }
                }
                // The base-data entity and its full id list are fetched once and reused for every
                // child entry.
                String entityId=getMappingBizForm(mappingId);
                List<DynamicObject> allBaseDataIds=DimensionUtil.getAllBaseDataIds(entityId);
                //再按业务基础数据的下级范围匹配
                for (Map<String, String> childMap : curItemMapping.getChild().values()) {
                    String bizNum = childMap.get("binu");
                    Set<String> allChilds= DimensionUtil.getBaseDataScopeNums(entityId,bizNum,allBaseDataIds);
                    if (allChilds.contains(field2Value)) {
                        memNum = getMemByMapping(childMap, dim, modelCacheHelper, viewIds);
                        return memNum;
                    }
                }

            }
            return memNum;
        }
    }

    /**
     * Empty string when the mapping record is not found.
     */
    private String getMappingBizForm(long id){
        String formId="";
        DynamicObject fromIdDy=QueryServiceHelper.queryOne("eb_dimmembermapping","businessbasedata",new QFilter("id","=",id).toArray());
        if(fromIdDy!=null){
            formId= fromIdDy.getString("businessbasedata");
        }
        return formId;
    }

    /**
     * Prefers "bgbunu"; when it is empty, or names a non-leaf member in the dimension's view,
     * "bginu" is used instead. A bgbunu that the model cache cannot find is kept.
     */
    private String getMemByMapping(Map<String, String> mapping, String dim, IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds) {
        String memNum = "";
        memNum = mapping.get("bgbunu");
        if (StringUtils.isEmpty(memNum)) {
            //容错，保存映射配置时 源映射值应该限制选择上级成员
            memNum = mapping.get("bginu");
        } else {
            Member member = modelCacheHelper.getMember(dim, viewIds.get(dim), memNum);
            if (member != null && !member.isLeaf()) {
                memNum = mapping.get("bginu");
            }
        }
        return memNum;
    }

    /**
     * Empty when the rule has no reference for the key or the reference is not among the loaded
     * registrations.
     */
    private String getFieldNum(DynamicObject subFieldDy, String fieldkey, Map<Long, String> fieldRegMap) {
        String field = "";
        //通过设置字段获取参数编码
        if (subFieldDy.getDynamicObject(fieldkey) == null) {
            return field;
        }
        long fieldDyPk = subFieldDy.getDynamicObject(fieldkey).getLong("id");
        if (!fieldRegMap.containsKey(fieldDyPk)) {
            return field;
        }
        field = fieldRegMap.get(fieldDyPk);
        return field;
    }

    /**
     * Same flow as getControlDimMemMapping for a user-defined slot, with the dimension read from
     * the rule's dimension id. Returns an empty map when the field, dimension id, registration,
     * value or dimension is missing, or the mapped member is empty.
     */
    private Map<String, String> getFieldUserdefinedDimMap(DynamicObject subFieldDy, String fieldKey, String dimIdKey, String memMapKey, Map<Long, String> regFieldMap, Map<String, String> field2ValueMap, IModelCacheHelper modelCacheHelper) {
        Map<String, String> result = new HashMap<>(16);

        if (StringUtils.isEmpty(fieldKey) || subFieldDy.getDynamicObject(fieldKey) == null || (subFieldDy.getLong(dimIdKey)) == 0)
            return result;
        long fieldDyPk = subFieldDy.getDynamicObject(fieldKey).getLong("id");
        if (!regFieldMap.containsKey(fieldDyPk)) {
            return result;
        }
        String field = regFieldMap.get(fieldDyPk);
        String fieldValue = field2ValueMap.get(field);
        if (StringUtils.isEmpty(fieldValue))
            return result;
        Dimension dimension = modelCacheHelper.getDimension(subFieldDy.getLong(dimIdKey));
        Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(getBizModelId());
        if (dimension == null)
            return result;
        String dimNum = dimension.getNumber();
        String memNum = "";
        Long memMappingId = subFieldDy.getLong(memMapKey + "_id");
        if (memMappingId == 0) {
            if (field2ValueMap.containsKey(field))
                memNum = field2ValueMap.get(field);
        } else {
            //获取映射后对应成员
            memNum = getMemMapping(memMappingId, fieldValue, modelCacheHelper, viewIds);
        }
        if (!StringUtils.isEmpty(memNum))
            result.put(dimNum, memNum);
        return result;
    }

    /**
     * 0 when the reference is unset; that 0 still ends up in the id set of the registration query.
     */
    private long getControlBizRegId(DynamicObject subFieldDy, String key) {
        long id = 0l;
        if (subFieldDy.getDynamicObject(key) != null) {
            id = subFieldDy.getDynamicObject(key).getLong("id");
        }
        return id;
    }

    /**
     * 获取字段关联配置
     *
     * @return 关联配置json
     */
    private String getRelation() {
        // JSON list of relation entries with key, value, type and dimtype, parsed by
        // getCustomRelationMaps.
        return (String) getView().getFormShowParameter().getCustomParam("relation");
    }

    /**
     * 获取共享维度
     *
     * @return
     */
    public String getDimmensionNumber() {
        // Set either by the caller or by initNeedData from the sharing record.
        return (String) getView().getFormShowParameter().getCustomParam("dimNumber");
    }

    /**
     * The field value when initData has set it, otherwise the param converted on each call.
     */
    Long getModelId() {
        if (IDUtils.isNotEmptyLong(modelId)) {
            return modelId;
        }
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
    }

    /**
     * 0 when the param is missing or empty; a non-numeric value makes Long.parseLong throw.
     */
    public long getBizModelId() {
        long bizModelId = 0;
        Object bizModeParam = getView().getFormShowParameter().getCustomParam("bizmodel");
        if (bizModeParam != null && !StringUtils.isEmpty(bizModeParam.toString()))
            bizModelId = Long.parseLong(bizModeParam.toString());
        return bizModelId;
    }

    /**
     * 获取单据标识
     *
     * @return 单据标识
     */
    public String getBillNumber() {
        String billNumber = (String) getView().getFormShowParameter().getCustomParam(BILLNUMBER);
        return billNumber;
    }

    /**
     * 获取当前对象：优先反序列化传入的单据数据，否则取父页面数据
     *
     * @return DynamicObject
     */
    private DynamicObject getDynamicObject() {
        // Throws a business error when neither source yields an object.
        DynamicObject dy = null;
        if (getView().getFormShowParameter().getCustomParam(DYNAMICOBJECT) != null) {
            dy = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(
                    (String) getView().getFormShowParameter().getCustomParam(BILLNUMBER),
                    (String) getView().getFormShowParameter().getCustomParam(DYNAMICOBJECT));
        } else if (getView().getParentView() != null) {
            dy = getView().getParentView().getModel().getDataEntity();
        }
        if (dy == null) {
            throw new KDBizException(ResManager.loadKDString("获取页面数据对象为空，请检查。", "EbShareDimensionTreef7Plugin_8", "epm-eb-formplugin"));
        }
        return dy;
    }

    private List<Map<String, String>> getCustomRelationMaps() {
        // Empty list when the relation param is absent or empty.
        List<Map<String, String>> result = new ArrayList<>(16);
        String relationJson = getRelation();
        writeLogInfo(ResManager.loadResFormat("EbShareDimensionTreef7Plugin参数：getCustomRelationMaps->%1", "EbShareDimensionTreef7Plugin_39_repair", "epm-eb-formplugin",relationJson ));
        if(!StringUtils.isEmpty(relationJson)){
            result = (List<Map<String, String>>) SerializationUtils.fromJsonString(relationJson, List.class);
        }
        return result;
    }

    private void writeLogInfo(String msg) {
        if (writelog)
            log.info(msg);
    }

    /**
     * Result of the relation lookup: data holds member numbers, and flag is "1" or "0" as set by
     * getDimRelationMems.
     */
    static class MemDataEntry {
        private List<String> data;
        private String flag;
    }
}

/*
 * Shows a model's organization member tree in a tree entry grid, with each member's delegated
 * organization numbers and names, and lets the user search it and step through the matches.
 * Opening checks a permission item. Creating the data takes the model and view from the form
 * parameters and builds the tree through BailOrgService. The whole tree is kept as JSON in the
 * page cache; expanding a row reads it back and inserts that node's children as rows. Search
 * flattens the cached tree, keeps the matched ids and a current index in the page cache, and moves
 * through them with previous/next. Model and view selections are filtered, and choosing one
 * reloads the tree.
 */
package kd.epm.eb.formplugin.bailorg;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 委托组织查看
 */
public class BailOrgQueryFromPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener, TreeNodeQueryListener {
    /**
     * Used as the field key, as the custom form parameter name and as the page cache key holding
     * the model id that getModelId reads.
     */
    public static final String MODEL = "model";
    public static final String ORG_VIEW = "orgview";

    public static final String ENTRY_ENTITY = "treeentryentity";

    public static final String SEARCH = "searchap";
    public static final String SEARCH_BEFORE = "searchbefore";
    public static final String SEARCH_NEXT = "searchnext";
    /**
     * Holds the whole tree as JSON, written by loadOrgTreeEntry; row expansion, search and
     * focusing all read it back and fail when it is absent.
     */
    public static final String CACHE_ORG_TREE = "cache_org_tree";
    /**
     * Matched node ids, serialized to Base64; CACHE_SEARCH_INDEX holds the position of the focused
     * match as a decimal string.
     */
    private static final String CACHE_SEARCH_RESULT = "cache_search_result";
    private static final String CACHE_SEARCH_INDEX = "cache_search_index";

    BailOrgService bailOrgService = BailOrgService.getInstance();
    @Override
    public void ebPreOpen(PreOpenFormEventArgs e) {
        super.ebPreOpen(e);
        checkViewPerm(e);
    }
    /**
     * A result of 0 denies access unless the user has root permission on the model; then the form
     * still opens. Any other result lets the form open.
     */
    private void checkViewPerm(PreOpenFormEventArgs e) {
        Long userId = getUserId();
        Long modelId = IDUtils.toLong(e.getFormShowParameter().getCustomParam(MODEL));
        int permissionResult =
                checkItemPermission(userId, modelId,
                        AppMetadataCache.getAppInfo(e.getFormShowParameter().getAppId()).getId(),
                        "eb_bailorg_modify","47150e89000000ac");
        if (permissionResult == 0) {
            if(MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)){
                return;
            }
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("您没有委托组织维护的查看权限！", "BailOrgQueryFormPlugin_8", "epm-eb-formplugin"));
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        TreeEntryGrid memberTree = getControl(ENTRY_ENTITY);
        memberTree.addCellClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit model = this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        model.addAfterF7SelectListener(this);

        BasedataEdit orgView = getControl(ORG_VIEW);
        orgView.addBeforeF7SelectListener(this);
        orgView.addAfterF7SelectListener(this);

        // Of the toolbar items, itemClick acts only on btn_refresh.
        this.addItemClickListeners("toolbarap");

        this.addClickListeners(SEARCH_BEFORE, SEARCH_NEXT);
        Search search = this.getControl(SEARCH);
        // Pressing Enter in the search box runs searchData.
        search.addEnterListener(this::searchData);
    }

    private void searchData(SearchEnterEvent event) {
        // Old results are cleared even when the new text is empty, so previous/next then finds no
        // results and asks the user to search first.
        clearSearchCache();
        // 输入名称后按回车键
        if (event.getText() == null || "".equals(event.getText())) {
            this.getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键。", "BailOrgQueryFormPlugin_1", "epm-eb-formplugin"));
            return;
        }
        searchMember(event.getText());
    }

    /**
     * 搜索成员
     *
     * @param searchText
     */
    private void searchMember(String searchText) {
        // The list is cached even when empty, so a later previous/next reads the empty list and
        // shows the prompt instead of moving.
        List<String> searchResult = getSearchResult(searchText);
        getPageCache().put(CACHE_SEARCH_RESULT, SerializationUtils.serializeToBase64(searchResult));

        // 没有找到匹配项
        if (CollectionUtils.isEmpty(searchResult)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有找到匹配项。", "BailOrgQueryFormPlugin_2", "epm-eb-formplugin"));
            return;
        }
        String firstMatchNodeId = searchResult.get(0);
        // Resets the position to the first match, which searchOther then moves from.
        getPageCache().put(CACHE_SEARCH_INDEX, "0");
        focusEntityRowByEntityId(firstMatchNodeId);
    }

    /**
     * 通过实体节点ID定位到实体行，并展开所有父节点
     *
     * @param nodeId
     */
    private void focusEntityRowByEntityId(String nodeId) {
        TreeNode treeNodeFromCache = getTreeNodeFromCache();
        // The loop below treats this path as running from the top of the tree down to the target,
        // with the target last; an empty path leaves the grid unchanged.
        List<String> childPath = treeNodeFromCache.getChildPath(nodeId);
        if (CollectionUtils.isEmpty(childPath)) {
            return;
        }
        TreeEntryGrid treeEntryGrid = getControl(ENTRY_ENTITY);
        List<String> expandNodes = (List) treeEntryGrid.getExpandNodes();
        Set<String> expandNodeIds = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(expandNodes)) {
            expandNodeIds.addAll(expandNodes);
        }

        // Each path node is searched from its parent's row onward, because child rows are inserted
        // directly below their parent.
        int startRow = 0;
        List<Integer> expandRows = new ArrayList<>(childPath.size());
        for (int i = 0; i < childPath.size(); i++) {
            startRow = getRowIndex(startRow, childPath.get(i));
            // 情况1：最后一个节点，不展开
            // 情况2：不是最后一个节点，但是已经展开了，不展开，直接定位该行
            // 情况3：不是最后一个节点，并且还没有展开，展开
            if (i < childPath.size() - 1) {
                // For every node before the target, child rows are inserted if the node is not yet
                // expanded, so the next path node exists as a row before it is searched.
                DynamicObject rowEntity = (DynamicObject) this.getModel().getEntryRowEntity(ENTRY_ENTITY, startRow);
                if (rowEntity != null && !expandNodeIds.contains(rowEntity.getString("id"))) {
                    loadCurEntityChildRows(startRow);
                }
                expandRows.add(startRow);
            }
        }

        // All ancestors are expanded in one call, then the target row, the last one found, is
        // selected.
        if (expandRows.size() > 0) {
            treeEntryGrid.expandOne(expandRows.stream().mapToInt(Integer::valueOf).toArray());
        }
        treeEntryGrid.selectRows(startRow);
    }

    /**
     * Linear scan from startRow that returns the first row whose entityid equals the id, or -1
     * when no row matches.
     */
    private Integer getRowIndex(int startRow, String pathNodeId) {
        int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = startRow; i < rowCount; i++) {
            String value = (String) getModel().getValue("entityid", i);
            if (value.equals(pathNodeId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * isNext true moves to the next match and false moves to the previous one; the stored index is
     * updated before the row is focused.
     */
    private void searchOther(Boolean isNext) {
        List<String> searchResult = new ArrayList<>(10);
        String searchResultCache = getPageCache().get(CACHE_SEARCH_RESULT);
        if (searchResultCache != null){
            searchResult =  (List<String>) SerializationUtils.deSerializeFromBase64(searchResultCache);
        }
        if (CollectionUtils.isEmpty(searchResult)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "AbstractDimensionMemberTreeSingleF7Plugin_0", "epm-eb-formplugin"));
            return;
        }

        String searchIndexCache = getPageCache().get(CACHE_SEARCH_INDEX);
        int searchIndex = -1;
        if (searchIndexCache != null){
            searchIndex = Integer.parseInt(searchIndexCache);
        }
        // No stored index means no search has set a position, so nothing moves.
        if (searchIndex == -1) {
            return;
        }

        if (searchIndex == 0 && !isNext) {
            // 已经是第一条
            this.getView().showTipNotification(ResManager.loadKDString("已经是第一条。", "BailOrgQueryFormPlugin_3", "epm-eb-formplugin"));
        } else if (searchIndex == searchResult.size() - 1 && isNext) {
            // 已经是最后一条
            this.getView().showTipNotification(ResManager.loadKDString("已经是最后一条。", "BailOrgQueryFormPlugin_4", "epm-eb-formplugin"));
        } else if (isNext && (searchIndex + 1 < searchResult.size())) {
            // Moves forward one match; the boundary case was handled above.
            String nodeId = searchResult.get(searchIndex + 1);
            getPageCache().put(CACHE_SEARCH_INDEX, String.valueOf(searchIndex + 1));
            focusEntityRowByEntityId(nodeId);
        } else if (!isNext && (searchIndex - 1 >= -1)) {
            // Moves back one match and stores the new position before focusing that row.
            String nodeId = searchResult.get(searchIndex - 1);
            getPageCache().put(CACHE_SEARCH_INDEX, String.valueOf(searchIndex - 1));
            focusEntityRowByEntityId(nodeId);
        }
    }

    /**
     * 根据 searchText搜索所有部件，返回结果
     * 搜索结果的nodeID集合
     *
     * @param searchText
     * @return 如果没有直接返回新的ArrayList，所以不存在空指针问题
     */
    public List<String> getSearchResult(String searchText) {
        //存储Id，text 的map
        Map<String, String> nodeIdToTextMap = new LinkedHashMap<>(16);
        //存储Id，number 的map
        Map<String, String> nodeIdToNumberMap = new LinkedHashMap<>(16);
            // Maps are filled root first, then children depth-first, and the LinkedHashMaps keep
            // that order in the results.
            getAllNodeIdToTextMap(getTreeNodeFromCache(), nodeIdToTextMap, nodeIdToNumberMap);
        List<String> searchResult = new ArrayList<>(10);
        // Name matches come before long-number matches; both use a case-sensitive substring test.
        // Example: A (name "Sales", number "S01") and B (name "HQ", number "S02") with text "S"
        // give [A, A, B], which distinct turns into [A, B].
        for (Map.Entry<String, String> entry : nodeIdToTextMap.entrySet()) {
            String nodeId = entry.getKey();
            String text = entry.getValue();
            if (text.contains(searchText)) {
                searchResult.add(nodeId);
            }
        }
        for (Map.Entry<String, String> entry : nodeIdToNumberMap.entrySet()) {
            String nodeId = entry.getKey();
            String number = entry.getValue();
            if (number.contains(searchText)) {
                searchResult.add(nodeId);
            }
        }
        //根据id去重，结果有序
        return searchResult.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 获取节点和其子节点的nodeId和text的内存map(数据来源是内存，速度快)
     *
     * @param treeNode
     * @param nodeIdToTextMap
     * @param nodeIdToNumberMap
     */
    private void getAllNodeIdToTextMap(TreeNode treeNode, Map<String, String> nodeIdToTextMap,
                                       Map<String, String> nodeIdToNumberMap) {
        // A null node is skipped. Recursion goes one call deeper for each tree level.
        if (treeNode != null) {
            nodeIdToTextMap.put(treeNode.getId(), treeNode.getText());
            nodeIdToNumberMap.put(treeNode.getId(), treeNode.getLongNumber());
            if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                for (TreeNode child : treeNode.getChildren()) {
                    getAllNodeIdToTextMap(child, nodeIdToTextMap, nodeIdToNumberMap);
                }
            }
        }
    }

    private void clearSearchCache() {
        getPageCache().remove(CACHE_SEARCH_INDEX);
        getPageCache().remove(CACHE_SEARCH_RESULT);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilterList = new ArrayList<>(5);
        // The model list is limited to models the user has the eb_bailorg_modify permission on for
        // the current application type, and to that type's report type.
        if (MODEL.equals(key)) {
            qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            ApplicationTypeEnum enumByNumber = ApplicationTypeEnum.getEnumByNumber(getBizAppId());
            qFilterList.add(new QFilter("id", "in", ModelUtil.getModelIdsWithPerm("eb_bailorg_modify",enumByNumber)));
            qFilterList.add(new QFilter("reporttype", "=", enumByNumber.getIndex()));
        } else if (ORG_VIEW.equals(key)) {
            // The view list is limited to Entity dimension views of the model held in the page
            // cache.
            qFilterList = ((BasedataEdit) this.getControl(ORG_VIEW)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            qFilterList.add(new QFilter("dimension.number", "=", "Entity"));
        }
        // For any other field the list is left with no filters.
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // initModel must run first, because loading reads the model id from the page cache and the
        // view from the model.
        this.initModel();
        this.loadPageData();
    }

    private void initModel() {
        Object modelId = getCustomFormParam(MODEL);
        this.getModel().setValue(MODEL, modelId);
        this.getPageCache().put(MODEL, String.valueOf(modelId));
        // For EB models the view field is left empty; getOrgViewNumber then falls back to a fixed
        // view number.
        if(!AdjustUtil.isEBModel(this.getModelId())){
            Object orgViewId = getCustomFormParam(ORG_VIEW);
            this.getModel().setValue(ORG_VIEW, orgViewId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // For EB models the view field is also hidden, since that fallback is used instead.
        boolean ebModel = AdjustUtil.isEBModel(this.getModelId());
        if(ebModel){
            this.getView().setVisible(false,ORG_VIEW);
        }
    }

    private void loadPageData() {
        loadOrgTreeEntry();
    }

    /**
     * 填充委托组织树
     */
    private void loadOrgTreeEntry() {
        Long modelId = this.getModelId();
        String orgViewNumber = getOrgViewNumber();
        // Finds the id of the selected view within the model's Entity dimension; viewId stays 0
        // when no view matches.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("dimension", "=", dimension.getId()));
        builder.add(new QFilter("number", "=", orgViewNumber));
        DynamicObject viewDy = QueryServiceHelper.queryOne("eb_dimensionview", "id", builder.toArray());
        long viewId = 0L;
        if (viewDy != null) {
            viewId = viewDy.getLong("id");
        }
        TreeNode orgTree = bailOrgService.buildEntityMemberTree(modelId, viewId, orgViewNumber, true,null);

        // The cache is written before the emptiness check, so search and expansion use the new
        // tree even when the grid stays empty.
        this.putTreeNodeToCache(orgTree);
        // Old rows are removed on every load, including refresh and model or view changes.
        getModel().deleteEntryData(ENTRY_ENTITY);
        // A root with an empty long number or name counts as no data, and the grid is left empty.
        if (StringUtils.isEmpty(orgTree.getLongNumber()) || StringUtils.isEmpty(orgTree.getText())) {
            return;
        }
        int newEntryRow = getModel().createNewEntryRow(ENTRY_ENTITY);
        DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, newEntryRow);
        // The root row gets no relation, so its organization columns stay empty.
        this.fillEntityTreeEntry(orgTree, rowEntity, null);

        TreeEntryGrid entryGrid = getControl(ENTRY_ENTITY);
        if (CollectionUtils.isNotEmpty(orgTree.getChildren())) {
            // 初始加载根节点的子节点，并展开根节点
            this.loadCurEntityChildRows(0);
            entryGrid.expandOne(0);
        }
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * isgroupnode is set only when the node has children and is never set to false here;
     * organization columns are filled only when a relation is given.
     */
    private void fillEntityTreeEntry(TreeNode treeNode, DynamicObject rowEntity, BailOrgRelation bailOrgRelation) {
        rowEntity.set("entityid", treeNode.getId());
        rowEntity.set("entitynumber", treeNode.getLongNumber());
        rowEntity.set("entityname", treeNode.getText());
        if (bailOrgRelation != null) {
            rowEntity.set("orgnumber", bailOrgRelation.getBailOrgNumbers());
            rowEntity.set("orgname", bailOrgRelation.getBailOrgNames());
        }
        if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
            rowEntity.set("isgroupnode", true);
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // The expanded row's index is passed to the same loader used by focusing and initial load.
        int rowKey = treeNodeEvent.getRowKey();
        this.loadCurEntityChildRows(rowKey);
    }

    /**
     * 加载当前节点的子节点
     *
     * @param rowKey
     */
    private void loadCurEntityChildRows(int rowKey) {
        TreeNode treeNode = getTreeNodeFromCache();
        String entityId = (String) getModel().getValue("entityid", rowKey);
        //在缓存树中查找当前行对应的节点
        TreeNode curEntityNode = treeNode.getTreeNode(entityId, 20);
        if (curEntityNode == null) {
            return;
        }
        TreeEntryGrid treeEntryGrid = getControl(ENTRY_ENTITY);
        List<TreeNode> children = curEntityNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            // Relations for all children are fetched in one call keyed by long number. A child
            // with no entry gets null, which leaves its organization columns empty.
            Set<String> entityNumbers = children.stream().map(TreeNode::getLongNumber).collect(Collectors.toSet());
            Map<String, BailOrgRelation> allEntityBailOrgRelation = bailOrgService.getModelBailOrgRelation(this.getModelId(), entityNumbers);

            getModel().beginInit();
            // Inserts one row per child below rowKey; index holds the new row indexes in child
            // order, which the loop relies on.
            int[] index = getModel().batchInsertEntryRow(ENTRY_ENTITY, rowKey, children.size());
            int i = 0;
            for (TreeNode child : children) {
                DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, index[i]);
                fillEntityTreeEntry(child, rowEntity, allEntityBailOrgRelation.get(child.getLongNumber()));
                i++;
            }
            getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
            // New rows start collapsed, so their own children are inserted only when each is
            // expanded.
            treeEntryGrid.collapseOne(index);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_refresh":
                // Rebuilds the tree from the model in the page cache and the current view.
                this.loadPageData();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        switch (sourceKey) {
            case SEARCH_BEFORE:
                searchOther(false);
                break;
            case SEARCH_NEXT:
                searchOther(true);
                break;
			default:
				break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        Control source = (Control) event.getSource();
        String sourceKey = source.getKey();
        if (MODEL.equals(sourceKey)) {
            afterModelF7Sel(event);
        } else if (ORG_VIEW.equals(sourceKey)) {
            afterOrgViewF7Sel();
        }
    }

    private void afterOrgViewF7Sel() {
       loadPageData();
    }

    private void afterModelF7Sel(AfterF7SelectEvent event) {
        ListSelectedRowCollection listSelectedRows = event.getListSelectedRowCollection();
        // Uses the typed value, otherwise the first selected row's key. If neither gives an id,
        // the field is set back to the cached model and nothing reloads.
        Long newModelId = IDUtils.toLong(event.getInputValue());
        if (IDUtils.isEmptyLong(newModelId) && CollectionUtils.isNotEmpty(listSelectedRows)) {
            newModelId = IDUtils.toLong(listSelectedRows.get(0).getPrimaryKeyValue());
        }
        if (IDUtils.isEmptyLong(newModelId)) {
            getModel().setValue(MODEL, this.getModelId());
            return;
        }

        //重置组织视图为默认视图
        QFilter[] qFilters = new QFilter("model", "=", newModelId).and("dimension.number", "=", "Entity").toArray();
        DynamicObject defaultView = QueryServiceHelper.queryOne("eb_dimensionview", "id", qFilters);
        if (defaultView != null) {
            this.getModel().setValue("orgview", Long.valueOf(defaultView.getLong("id")));
        }
        //切换体系后保存用户的选择
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), newModelId);
        // The cache is updated before loading because getModelId reads only the page cache, not
        // the field.
        getPageCache().put(MODEL, newModelId.toString());

        loadPageData();
    }

    /**
     * Throws when the tree has not been cached, so every search and expansion needs
     * loadOrgTreeEntry to have run first.
     */
    private TreeNode getTreeNodeFromCache() {
       String cache = getPageCache().get(CACHE_ORG_TREE);
       if (cache == null) {
           throw new KDBizException(ResManager.loadKDString("页面缓存已过期，请重新打开页面。", "BailOrgQueryFormPlugin_6", "epm-eb-formplugin"));
       }
       return (TreeNode) SerializationUtils.fromJsonString(cache, TreeNode.class);
    }

    private void putTreeNodeToCache(TreeNode treeNode) {
       this.getPageCache().put(CACHE_ORG_TREE, SerializationUtils.toJsonString(treeNode));
    }

    /**
     * The selected view's number wins. For EB models with no selection a fixed number is used;
     * otherwise loading stops with an error.
     */
    private String getOrgViewNumber() {
        DynamicObject value = (DynamicObject) this.getModel().getValue(ORG_VIEW);
        if (value != null) {
            return value.getString("number");
        }
        if(AdjustUtil.isEBModel(this.getModelId())){
            return "E001";
        }
        throw new KDBizException(ResManager.loadKDString("请选择组织视图。", "BailOrgQueryFormPlugin_7", "epm-eb-formplugin"));
    }

    @Override
    public Long getModelId() {
        // Only the page cache is read, so this throws until initModel or afterModelF7Sel has
        // stored an id.
        String cache = getPageCache().get(MODEL);
        if (cache != null) {
            return IDUtils.toLong(cache);
        }
        throw new KDBizException(ResManager.loadKDString("请选择体系。", "BailOrgQueryFormPlugin_5", "epm-eb-formplugin"));
    }
}
